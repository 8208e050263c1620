/*
 * Loads the shared-cable plans and shows the first plan's price, hourly interval and usage
 * instruction. The Scan button asks for the camera permission and, if it is granted, switches to
 * DashboardFragment with a "showScanner" flag. Both the load and the click listener start in
 * onActivityCreated and do not depend on each other. cablePlan holds the plan from the last
 * successful response.
 */
package com.cyvazo.activities.home.dashboard.sharedcable

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textview.MaterialTextView
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.home.dashboard.DashboardFragment
import com.cyvazo.models.response.SharedCablePlansResModel
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.convert
import com.cyvazo.utils.isNetworkAvailable
import com.quarivio.utillib.UtilLib

class SharedCableFrag : HomeBaseFragment() {

    /**
     * This is null until the first successful response.
     */
    private var cablePlan: SharedCablePlansResModel? = null

    private var currentScannerId: String = ""
    private var currentCouponCode: String = ""
    private var deviceId:String = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_select_cable_new, container, false)
    }

    /**
     * The click listener does not wait for the plans to load, so scanning is possible before any
     * plan is shown.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getSharedCablePlan()
        clickListener()
    }


    private fun clickListener() {
        requireView().findViewById<TextView>(R.id.btn_cable_scan_all).setOnClickListener {
            // The callback acts only when every requested permission is granted. Denial has no
            // branch, so nothing happens.
            UtilLib.getPermission(activity, arrayOf(Manifest.permission.CAMERA))
                .enqueue { response ->
                    when {
                        response.isAllGranted -> {
                            val fragment = DashboardFragment()
                            val bundle = Bundle()
                            // The flag travels in the new fragment's arguments under the
                            // "showScanner" key.
                            bundle.putBoolean("showScanner",true)
                            fragment.arguments = bundle
                            homeActivity.setFragment(
                                fragment,
                                "",
                                false,
                                false,
                                null,
                                arrayOf(),
                                false
                            )

                        }
                    }
                }
        }
    }


    private fun getSharedCablePlan() {
        // When offline, no request is made and the views keep their layout state.
        if (requireContext().isNetworkAvailable()) {
            requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable).visibility =
                View.VISIBLE
            getApiClass(this).getSharedCablePlans(
                object : OnApiResponseListener<JsonElement?> {
                    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                        requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable).visibility =
                            View.GONE
                        // The main content and the button card are made visible only after a
                        // successful load.
                        requireView().findViewById<ConstraintLayout>(R.id.clMain).visibility = View.VISIBLE
                        requireView().findViewById<CardView>(R.id.cardButton).visibility = View.VISIBLE
                        // The !! throws on a null body, and [0] fails on an empty array. Only the
                        // first plan is used, so with two plans the second is ignored.
                        cablePlan = clsGson!!.asJsonArray[0].convert(
                            SharedCablePlansResModel::class.java
                        )
                        val cablePlanData = cablePlan!!
                        // The displayed price uses actualAmount, while the instruction below is
                        // formatted with amount.
                        requireView().findViewById<MaterialTextView>(R.id.text_cable_price).text = cablePlanData.actualAmount.toString()

                        // Only HOURLY plans set the time text. An interval of 2, for example,
                        // shows "upto 2 hour.", and other periods keep the layout's default text.
                        if (cablePlanData.period == "HOURLY")
                            requireView().findViewById<MaterialTextView>(R.id.text_cable_time).text = "upto ${cablePlanData.interval} hour."

                        val str = getString(
                            R.string.how_to_use_instruction2, cablePlanData.amount
                        )
                        requireView().findViewById<MaterialTextView>(R.id.text_cable_instruction2).text = str
                    }

                    // An error only hides the spinner. The main content and the button card stay
                    // as the layout left them.
                    override fun onResponseError(
                        errorMessage: String,
                        requestCode: Int,
                        responseCode: Int
                    ) {
                        requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable).visibility =
                            View.GONE
                    }
                },
                javaClass
            )
        }
    }
}
