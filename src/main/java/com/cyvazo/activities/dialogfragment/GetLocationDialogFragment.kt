/*
 * Shows a place-search dialog in which typed text, after a 500 ms pause, is sent as an
 * autocomplete request, and the returned predictions are listed. Tapping a prediction requests
 * that place's details, reads result.geometry.location, and passes "latitude" and "longitude"
 * strings to the target fragment as a RESULT_OK intent. Each text change cancels the pending timer
 * and any calls registered under this class's simple name before a new countdown starts. The
 * autocomplete and detail requests share one session token, which is cleared after each detail
 * response. Both response callbacks end by hiding the progress view.
 */
package com.cyvazo.activities.dialogfragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat

import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.models.Prediction
import com.cyvazo.models.ResAutoComplete
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.APICallImpl
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.ToastUtil
import com.cyvazo.utils.convert
import com.cyvazo.utils.getjsonString
import com.cyvazo.utils.hideKeyboard
import com.cyvazo.utils.logd
import kotlinx.android.synthetic.main.frg_search_place.*
import kotlinx.android.synthetic.main.row_text_list.view.*

import java.util.UUID

class GetLocationDialogFragment : BaseDialogFragment(), OnApiResponseListener<JsonElement> {

    /**
     * Created lazily on the first autocomplete request and reused by the detail request. Nulling
     * it after a detail response makes the next search start a new token.
     */
    var sessionTokenUUIDString: String? = null

    var api: APICall = APICallImpl()

    var REQUEST_CODE = 111

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requestFeature must run before the dialog's content is set, which is why the window is
        // set up here, before inflation.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog!!.window!!.statusBarColor = ContextCompat.getColor(context!!, R.color.transparant)
        return inflater.inflate(R.layout.frg_search_place, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initTasks()
        // After one second the dialog window switches to ADJUST_RESIZE. The isVisible check keeps
        // the callback away from a dialog that has already closed.
        Handler().postDelayed({
            if (isVisible) dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }, 1000)
        clickListeners()
        setUpRv()
        // Keeps the host activity's layout from resizing behind the dialog. onStop sets it back to
        // ADJUST_RESIZE.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    private fun initTasks() {
        // Posting defers the focus and keyboard request until the field is attached and laid out.
        edt_location_text?.post {
            edt_location_text.requestFocus()
            val imm =
                edt_location_text.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(edt_location_text, InputMethodManager.SHOW_IMPLICIT)
        }
        edt_location_text.imeOptions = EditorInfo.IME_ACTION_GO
    }

    private fun clickListeners() {
        tv_cancel?.setOnClickListener {
            hideSoftKeyboard(edt_location_text)
            activity?.hideKeyboard()
            hideKeyboard()
            dismiss()
        }
        iv_close_clear_data.setOnClickListener {
            resetData()
        }
        edt_location_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // Restarting here debounces typing. For example, "Pa" followed by "Par" within
                    // 500 ms sends a single request for "Par". Text of length 0 or 1 sends nothing
                    // and hides both the status text and the list.
                    cancelGetLocationTimer()
                    if (s.length > 1) {
                        startGetLocationTimer()
                    } else {
                        tv_loading_no_result?.visibility = View.GONE
                        rv_places?.visibility = View.GONE
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    // The clear icon is shown whenever the field holds any character, including a
                    // single one that is too short to search.
                    iv_close_clear_data.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
                }

            }

        })
    }

    private fun resetData() {
        // Setting empty text fires afterTextChanged with length 0, which already cancels and
        // hides. The lines below do the same directly and also hide the clear icon.
        edt_location_text.setText("")
        cancelGetLocationTimer()
        rv_places?.visibility = View.GONE
        tv_loading_no_result?.visibility = View.GONE
        iv_close_clear_data.visibility = View.GONE
    }

    private fun cancelGetLocationTimer() {
        // Cancels in-flight calls registered under this class's simple name. Both requests below
        // pass javaClass, the same class.
        api.cancelAllCall(javaClass.simpleName)
        countDownTimer.cancel()
    }


    private fun startGetLocationTimer() {
        tv_loading_no_result?.setText(R.string.loading_)
        tv_loading_no_result?.visibility = View.VISIBLE
        rv_places?.visibility = View.GONE
        // Calling start after cancel begins a fresh 500 ms countdown, so only the last keystroke's
        // countdown reaches onFinish.
        countDownTimer.start()
    }


    override fun onResume() {
        super.onResume()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }


    /**
     * Restores the activity's resize mode set in onActivityCreated and onResume. Any exception
     * thrown here is logged rather than propagated.
     */
    override fun onStop() {
        super.onStop()
        try {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            activity?.hideKeyboard()
            hideKeyboard()
        } catch (e: Exception) {
            e.message?.logd()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A search still waiting for its timer or its answer has no dialog left to show in.
        cancelGetLocationTimer()
    }

    override fun dismiss() {
        super.dismiss()
        // The target fragment receives RESULT_CANCELED with null data under the dialog's
        // targetRequestCode.
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
    }

    fun error(msg: String) {
        ToastUtil.errorSnackbar(msg, view)
    }


    // Debounces typing: the autocomplete request is sent once the timer finishes
    private var countDownTimer: CountDownTimer = object : CountDownTimer(500, 100) {
        override fun onFinish() {
            // Reads the field when the timer finishes, not when it started, so the latest text is
            // searched. Null text becomes an empty string.
            getAutoCompletedAPI(edt_location_text?.text?.toString() ?: "")
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    fun getAutoCompletedAPI(searchString: String) {
        hideKeyboard()
        if (sessionTokenUUIDString == null) {
            sessionTokenUUIDString = UUID.randomUUID().toString()
        }
        sessionTokenUUIDString?.let {
            api.getLocationAutoCompleted(
                searchString,
                getString(R.string.map_api_key),
                sessionTokenUUIDString,
                this,
                javaClass
            )
        }
    }

    private fun getPlaceDetail(placeID: String?) {
        hideKeyboard()
        // The progress view stays visible until either response callback hides it.
        progress?.visibility = View.VISIBLE
        api.getPlaceDetail(
            placeID,
            getString(R.string.map_api_key),
            sessionTokenUUIDString,
            this,
            javaClass
        )
    }


    /**
     * The adapter holds this same list. Responses clear and refill it in place and then call
     * notifyDataSetChanged instead of replacing it.
     */
    private val placeList = ArrayList<Prediction>()
    private fun setUpRv() {
        rv_places.adapter = BaseAdapter(
            R.layout.row_text_list,
            placeList,
            { holder, item ->
                holder.itemView.apply {
                    item.description?.let {
                        holder.itemView.title.text = it
                    }
                }

            },
            R.id.title_layout,
            { _, i ->
                placeList[i].placeId?.let {
                    // i indexes placeList, the list the adapter displays. A prediction without a
                    // placeId ignores the tap.
                    getPlaceDetail(it)
                }

            }
        )
    }

    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
        when (requestCode) {
            // location autocomplete
            APICall.GET_AUTOCOMPLETE -> {
                // When predictions is null the list stays empty, and setUpNoDataVisisblity shows
                // the no-result text.
                val obj = clsGson.convert(ResAutoComplete::class.java)
                placeList.clear()
                obj.predictions?.let {
                    placeList.addAll(it)
                }
                setUpNoDataVisisblity()
            }
            // place detail
            APICall.GET_PLACE_DETAIL -> {
                // The JSON is read along the path result → geometry → location. If any step is
                // missing, nothing is sent to the target and the dialog stays open.
                val result = clsGson?.asJsonObject?.get("result")?.asJsonObject
                val location = result?.get("geometry")?.asJsonObject?.get("location")
                location?.let {
                    val bundle = Bundle()
                    val intent = Intent()
                    bundle.putString("latitude", location.getjsonString("lat"))
                    bundle.putString("longitude", location.getjsonString("lng"))
                    intent.putExtras(bundle)

                    targetFragment?.onActivityResult(
                        targetRequestCode,
                        Activity.RESULT_OK,
                        intent
                    )
                    // Goes through the cancel handler, which hides the keyboard and dismisses the
                    // dialog.
                    tv_cancel?.performClick()
                }
                // Cleared whether or not a location was found, so the next autocomplete generates
                // a fresh token.
                sessionTokenUUIDString = null
            }
        }
        progress?.visibility = View.GONE
    }


    private fun setUpNoDataVisisblity() {
        rv_places?.adapter?.notifyDataSetChanged()
        // With an empty list the no-result text replaces the list. Otherwise the list is shown and
        // the status text is hidden.
        if (placeList.isEmpty()) {
            tv_loading_no_result?.text = getString(R.string.no_result_found_)
            tv_loading_no_result?.visibility = View.VISIBLE
            rv_places?.visibility = View.GONE
        } else {
            tv_loading_no_result?.visibility = View.GONE
            rv_places?.visibility = View.VISIBLE
        }
    }

    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
        errorMessage?.logd()
        when (requestCode) {
            APICall.GET_AUTOCOMPLETE -> {
                // A failed autocomplete is shown as an empty result. A failed detail request only
                // shows a toast, and the current predictions stay listed.
                placeList.clear()
                setUpNoDataVisisblity()
            }
            APICall.GET_PLACE_DETAIL -> errorMessage?.let { errorToast(it) }
        }
        progress?.visibility = View.GONE
    }

}
