/*
 * Lists the cable plans returned by getCablePlans, lets the user pick one, and requests an unlock
 * code for the scanned device using the chosen plan's interval. The plan list is one shared
 * ArrayList: the adapter holds it, each fetch refills it in place, and selectedPosition indexes
 * into it, with -1 meaning nothing is picked. onActivityCreated wires the views and the adapter
 * before the first fetch, and pull-to-refresh fetches again and clears the pick. Proceeding is
 * gated by isValidation, and a response carrying passCode replaces this screen with
 * VerifyCodeFragment.
 */
package com.cyvazo.activities.powercable.selectplans

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.powercable.PowerCableBaseFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.models.response.ResSelectedPlan
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.getjsonString
import com.cyvazo.utils.highlightSubStrings

/**
 * Fragment responsible for fetching available cable plans, showing a list,
 * and handling selection -> proceed (generate unlock code).
 */
class SelectPlanFragment : PowerCableBaseFragment() {

    /**
     * The adapter receives this list by reference, so it has to be changed with clear and addAll;
     * reassigning it would leave the adapter showing the old list.
     */
    var cablePlanList: ArrayList<ResSelectedPlan> = arrayListOf()
    /**
     * Adapter position of the picked row, where -1 means none; isValidation rejects -1, and a
     * refresh resets the value to it.
     */
    var selectedPosition: Int = -1

    /**
     * These stay empty when the arguments are null or lack the key, because getString then returns
     * the default.
     */
    var scannedDeviceId: String = ""
    var scannedProductId: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frg_select_cable_plan, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Arguments are read first so the ids are set before any request, and setUpRv runs before
        // getPlansAPI so the response has an adapter to notify.
        getIntentData()
        init()
        clickListeners()
        setUpRv()
        // set progress visible then fetch
        requireView().findViewById<RelativeLayout?>(R.id.progress)?.visibility = View.VISIBLE
        getPlansAPI()
    }

    private fun getIntentData() {
        // extract values from arguments
        arguments?.let {
            scannedDeviceId = it.getString(BundleCode.DEVICE_ID, "")
            scannedProductId = it.getString(BundleCode.PRODUCT_ID, "")
        }
    }

    /**
     * API: getCablePlans
     */
    private fun getPlansAPI() {
        api?.getCablePlans(object : OnApiResponseListener<ArrayList<ResSelectedPlan>> {
            override fun onResponseComplete(clsGson: ArrayList<ResSelectedPlan>?, requestCode: Int) {
                // A null list leaves the current plans untouched, but both callbacks still hide
                // the progress overlay and stop the refresh spinner.
                clsGson?.let {
                    cablePlanList.clear()
                    cablePlanList.addAll(it)
                    // notify adapter if adapter exists
                    this@SelectPlanFragment.requireView().findViewById<RecyclerView>(R.id.rv_cable_plans)
                        ?.adapter?.notifyDataSetChanged()
                }
                requireView().findViewById<RelativeLayout?>(R.id.progress)?.visibility = View.GONE
                // isRefreshing is cleared inside post, so it runs from the view's message queue
                // instead of inside this callback.
                requireView().findViewById<SwipeRefreshLayout?>(R.id.swipe_select_plans)?.post {
                    requireView().findViewById<SwipeRefreshLayout?>(R.id.swipe_select_plans)?.isRefreshing = false
                }
            }

            override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                errorToast(errorMessage)
                requireView().findViewById<RelativeLayout?>(R.id.progress)?.visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout?>(R.id.swipe_select_plans)?.post {
                    requireView().findViewById<SwipeRefreshLayout?>(R.id.swipe_select_plans)?.isRefreshing = false
                }
            }
        }, this::class.java)
    }

    private fun setUpRv() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_cable_plans)
        recyclerView.adapter = BaseAdapter(
            R.layout.row_select_cable_plan,
            cablePlanList,
            { holder, item ->
                // bind data
                val view: View = holder.itemView
                view.findViewById<TextView>(R.id.tv_amount).text = item.amount
                // With no description, this binding does not set the plan info text. Otherwise the
                // row shows the text_for string followed by the description, and only the
                // description is coloured, matched case-sensitively.
                item.description?.let {
                    // highlight the description inside the plan info text
                    view.findViewById<TextView>(R.id.tv_plan_info).text = "${getString(R.string.text_for)} $it"
                    val tv = view.findViewById<TextView>(R.id.tv_plan_info)
                    tv.highlightSubStrings(listOf(it), caseSensitive = true, color = R.color.text_title_scanner)
                }
                // visual state for selection
                view.findViewById<RelativeLayout>(R.id.rl_main).isActivated = (selectedPosition == holder.adapterPosition)
                view.findViewById<RelativeLayout>(R.id.rl_main).setBackgroundResource(
                    if (selectedPosition == holder.adapterPosition) R.drawable.rounded_corner_rect_stroke_green else R.drawable.rounded_corner_rect_stroke_gray
                )
                view.findViewById<AppCompatRadioButton>(R.id.rb_select_plan).isChecked = (selectedPosition == holder.adapterPosition)
            },
            R.id.ll_main,
            { _, position ->
                // click listens on the item root (ll_main)
                selectedPosition = position
                // Redrawing every row is what clears the old pick: picking 2 and then 0 rebinds
                // row 2 as gray and unchecked.
                requireView().findViewById<RecyclerView>(R.id.rv_cable_plans)?.adapter?.notifyDataSetChanged()
            }
        )
    }

    private fun init() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_select_plans).setColorSchemeColors(*intArrayOf(ContextCompat.getColor(requireContext(), R.color.white)))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_select_plans).setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireContext(), R.color.button_enable))
        // onRefreshListener is a property set when the fragment is constructed, so it already
        // holds a value when init runs.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_select_plans).setOnRefreshListener(onRefreshListener)

        // header back button
        requireView().findViewById<View?>(R.id.layout_header)?.findViewById<ImageView?>(R.id.iv_back)?.setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<View?>(R.id.layout_header)?.findViewById<TextView?>(R.id.toolbar_title)?.text = getString(R.string.select_plan)
    }

    /**
     * Clearing the pick forces a fresh selection before proceeding; the rows show the cleared
     * state once a non-null list arrives and notifyDataSetChanged runs.
     */
    private val onRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        getPlansAPI()
        selectedPosition = -1
    }

    private fun clickListeners() {
        // back
        requireView().findViewById<View?>(R.id.layout_header)?.findViewById<ImageView?>(R.id.iv_back)?.setOnClickListener {
            activity?.onBackPressed()
        }

        // proceed
        requireView().findViewById<TextView>(R.id.tv_proceed).setOnClickListener {
            // isValidation must pass first because proceedClick indexes cablePlanList with
            // selectedPosition.
            if (isValidation()) {
                proceedClick()
            }
        }
    }

    private fun proceedClick() {
        requireView().findViewById<RelativeLayout?>(R.id.progress)?.visibility = View.VISIBLE
        // The request carries the scanned device id and the picked plan's interval, and both
        // callbacks hide the overlay shown just above.
        api?.getUnlockCode(scannedDeviceId, cablePlanList[selectedPosition].interval, object : OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                requireView().findViewById<RelativeLayout?>(R.id.progress)?.visibility = View.GONE

                val frg = VerifyCodeFragment()
                // Reuses this fragment's own arguments bundle, so the scanned ids travel on to
                // VerifyCodeFragment with the code under PASS_CODE and the plan interval under DURATION.
                var bundle = arguments
                if (bundle == null) bundle = Bundle()

                // If the body is null or has no passCode, the user stays on this screen with the
                // overlay hidden and no message.
                clsGson?.let {
                    val code = it.getjsonString("passCode")
                    if (code != null) {
                        bundle.putString(BundleCode.PASS_CODE, code)
                        bundle.putString(BundleCode.DURATION, cablePlanList[selectedPosition].interval)
                        frg.arguments = bundle
                        // This switch records no back stack entry.
                        powerCableAct.setFragment(frg, "quick_header", addToBackStack = false, hasAdd = false, fromFrg = null)
                    }
                }
            }

            override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                requireView().findViewById<RelativeLayout?>(R.id.progress)?.visibility = View.GONE
                errorToast(errorMessage)
            }
        }, this::class.java)
    }

    private fun isValidation(): Boolean {
        // -1 is the only value rejected here; any other position is taken as a valid pick.
        if (selectedPosition == -1) {
            errorToast(getString(R.string.please_select_cable))
            return false
        }
        return true
    }
}
