/*
 * Collects merchant sign-up details in a dialog with a transparent window and sends them through
 * APICall.beAMerchant, with this fragment as the response listener. onActivityCreated loads the
 * preferences and wires the listeners. Submit runs isValidation and then callBeMerchantAPI, which
 * shows the progress overlay and builds a ReqMerchantModel from the filled-in fields plus the
 * stored user id. The reply arrives in onResponseComplete or onResponseError, and both hide the
 * overlay. myPrefs is created in onActivityCreated and read in callBeMerchantAPI, so that setup
 * must come before any submit.
 */
package com.cyvazo.activities.dialogfragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.models.ReqMerchantModel
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.APICallImpl
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.cyvazo.utils.hideKeyboard
import com.cyvazo.utils.isEmailValid
import com.cyvazo.utils.isMobileValid
import com.cyvazo.utils.isNetworkAvailable
import com.cyvazo.utils.logd

class BeMerchantDialogFragment : BaseDialogFragment(),OnApiResponseListener<JsonElement> {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The window is configured here, before the layout is returned and set as the dialog
        // content, because requestFeature throws if content has already been added.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.attributes.windowAnimations = R.style.dialog_animation_fade
        dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog!!.window!!.statusBarColor = ContextCompat.getColor(requireContext(),R.color.transparant)
        return inflater.inflate(R.layout.frg_be_merchant, container, false)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // myPrefs is created before the click listeners exist, so any submit that reaches
        // callBeMerchantAPI can already read the user id from it.
        myPrefs = MyPrefsImpl(context)
        clickListeners()


        // Resize mode is applied after a one-second delay, and only if the fragment is still
        // visible by then, so a dialog closed within that second is left alone.
        Handler().postDelayed({
            if(isVisible){
                dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        },1000)
    }
    /**
     * The default APICallImpl can be replaced because this is a public var, as long as that
     * happens before submit.
     */
    var api: APICall = APICallImpl()
    private fun clickListeners() {

        requireView().findViewById<ImageView>(R.id.ic_back)?.setOnClickListener {
            activity?.hideKeyboard()
            hideKeyboard()
            dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.submit)?.setOnClickListener {
            // On a failed check, isValidation has already shown the error and focused the field.
            // Only a passing form hides the keyboard and starts the request.
            if (isValidation()) {
                activity?.hideKeyboard()
                hideKeyboard()

                callBeMerchantAPI()
            }

        }

        // Each focus listener marks the wrapper around its field as selected while the field has
        // focus, so a state-based background on the wrapper can follow the focus.
        requireView().findViewById<EditText>(R.id.phone_number_field)?.setOnFocusChangeListener { v, hasFocus ->
            requireView().findViewById<LinearLayout>(R.id.phone_number_layout).isSelected = hasFocus

        }

        requireView().findViewById<EditText>(R.id.edt_comment)?.setOnFocusChangeListener { v, hasFocus ->
            requireView().findViewById<NestedScrollView>(R.id.desc_input_layout).isSelected = hasFocus

        }
        requireView().findViewById<EditText>(R.id.edt_merchant_name)?.setOnFocusChangeListener { v, hasFocus ->
            requireView().findViewById<LinearLayout>(R.id.ll_merchant_name).isSelected = hasFocus

        }
        requireView().findViewById<EditText>(R.id.edt_email_address)?.setOnFocusChangeListener { v, hasFocus ->
            requireView().findViewById<LinearLayout>(R.id.ll_email).isSelected = hasFocus

        }
        requireView().findViewById<EditText>(R.id.edt_business_name)?.setOnFocusChangeListener { v, hasFocus ->
            requireView().findViewById<LinearLayout>(R.id.ll_business).isSelected = hasFocus

        }
        requireView().findViewById<EditText>(R.id.edt_comment).addTextChangedListener(object : TextWatcher {
            /**
             * This method is called to notify you that, within `s`,
             * the `count` characters beginning at `start`
             * have just replaced old text that had length `before`.
             * It is an error to attempt to make changes to `s` from
             * this callback.
             */
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // The counter is rebuilt from the full field length on every change. For example,
                // 12 characters with a configured maximum of 150 shows "12 / 150".
                requireView().findViewById<TextView>(R.id.tv_char_remaining).text = "" +  requireView().findViewById<EditText>(R.id.edt_comment).getText().length + " / " + resources.getInteger(R.integer.more_info_max_length)

            }

            override fun afterTextChanged(s: Editable) {
                // nothing
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // nothing
            }
        })


        // The same text is set once at setup, so the counter reads "0 / max" on an empty field
        // before the first edit.
        requireView().findViewById<TextView>(R.id.tv_char_remaining).text = "" +  requireView().findViewById<EditText>(R.id.edt_comment).getText().length + " / " + resources.getInteger(R.integer.more_info_max_length)
    }

    var myPrefs: MyPrefs? = null
    /**
     * The checks run in this order: merchant name is required, email is optional but must pass
     * isEmailValid when given, phone is required and must pass isMobileValid, and business name is
     * required. Only the first failure is reported. For example, an empty name together with a bad
     * email shows only the name error.
     */
    private fun isValidation(): Boolean {
        if (requireView().findViewById<EditText>(R.id.edt_merchant_name).text.length == 0) {
            errorToast(getString(R.string.error_empty_merchant_name))
            requireView().findViewById<EditText>(R.id.edt_merchant_name).requestFocus()
            return false
        }
        // An empty email skips isEmailValid, so leaving the field blank passes.
        if (requireView().findViewById<EditText>(R.id.edt_email_address).text.length > 0 && !isEmailValid(requireView().findViewById<EditText>(R.id.edt_email_address).text.toString())) {
            errorToast(getString(R.string.invalid_email))
            requireView().findViewById<EditText>(R.id.edt_email_address).requestFocus()
            return false
        }
        if (requireView().findViewById<EditText>(R.id.phone_number_field).text.length == 0) {
            errorToast(getString(R.string.error_empty_mobile))
            requireView().findViewById<EditText>(R.id.phone_number_field).requestFocus()
            return false
        }
        if (!isMobileValid(requireView().findViewById<EditText>(R.id.phone_number_field).text.toString())) {
            errorToast(getString(R.string.invalid_mobile))
            requireView().findViewById<EditText>(R.id.phone_number_field).requestFocus()
            return false
        }
        if (requireView().findViewById<EditText>(R.id.edt_business_name).text.length == 0) {
            errorToast(getString(R.string.error_empty_business_name))
            requireView().findViewById<EditText>(R.id.edt_business_name).requestFocus()
            return false
        }
        return true
    }
    /**
     * The progress overlay is hidden for any request code. Only code 41 shows the thanks toast and
     * closes the dialog. Nothing is shown once the dialog was closed while the request ran.
     */
    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
        if (view == null) return

        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
        when (requestCode) {
            APICall.REQ_MERCHANT -> {
                Toast.makeText(context,getString(R.string.thanks_message_be_merchant),Toast.LENGTH_SHORT).show()
                dismiss()


            }


        }
    }
    /**
     * The progress overlay is hidden before the server message is logged and shown as an error
     * snackbar, while the dialog is still open.
     */
    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
        // A safe call is used here, so a reply that arrives after the view is gone hides nothing
        // and shows nothing. A null message only hides the overlay.
        view?.findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
        errorMessage?.let {
            logd(it)
            errorToast(it)
        }


    }

    private fun callBeMerchantAPI() {
        hideKeyboard()
        // Without a network, no overlay appears and no request is sent. Only the error snackbar is
        // shown.
        if (context.isNetworkAvailable()) {
            requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE

            val reqModel = ReqMerchantModel()
            // A setter is called only for a non-empty field, so a blank email or comment is never
            // passed to the model. Length is checked before trimming, so a field of only spaces
            // passes and is set to an empty string.
            if(requireView().findViewById<EditText>(R.id.edt_merchant_name) != null && requireView().findViewById<EditText>(R.id.edt_merchant_name).text != null && requireView().findViewById<EditText>(R.id.edt_merchant_name).text.length > 0){
                reqModel.setName(requireView().findViewById<EditText>(R.id.edt_merchant_name).text.toString().trim())
            }
            if(requireView().findViewById<EditText>(R.id.edt_email_address) != null && requireView().findViewById<EditText>(R.id.edt_email_address).text != null && requireView().findViewById<EditText>(R.id.edt_email_address).text.length > 0){
                reqModel.setEmail(requireView().findViewById<EditText>(R.id.edt_email_address).text.toString().trim())
            }
            if(requireView().findViewById<EditText>(R.id.phone_number_field) != null && requireView().findViewById<EditText>(R.id.phone_number_field).text != null && requireView().findViewById<EditText>(R.id.phone_number_field).text.length > 0){
                reqModel.setMobile(requireView().findViewById<EditText>(R.id.phone_number_field).text.toString().trim())
            }
            if(requireView().findViewById<EditText>(R.id.edt_business_name) != null && requireView().findViewById<EditText>(R.id.edt_business_name).text != null && requireView().findViewById<EditText>(R.id.edt_business_name).text.length > 0){
                reqModel.setBusinessName(requireView().findViewById<EditText>(R.id.edt_business_name).text.toString().trim())
            }
            if(requireView().findViewById<EditText>(R.id.edt_comment) != null && requireView().findViewById<EditText>(R.id.edt_comment).text != null && requireView().findViewById<EditText>(R.id.edt_comment).text.length > 0){
                reqModel.setComment(requireView().findViewById<EditText>(R.id.edt_comment).text.toString().trim())
            }
            // The user id is added only when myPrefs exists and returns a value for USER_ID.
            // Otherwise the model keeps whatever it had by default.
            myPrefs?.get(MyPrefs.Key.USER_ID)?.let { reqModel.setUserId(it.trim()) }

            // This fragment is passed as the listener, so the reply comes back to
            // onResponseComplete or onResponseError.
            api.beAMerchant(reqModel,this,this.javaClass)
        } else {
            errorToast(getString(R.string.no_internet_connection))
        }
    }



    /**
     * Both the activity extension and the base-class method hide the keyboard, so it does not stay
     * open after the dialog stops.
     */
    override fun onStop() {
        super.onStop()
        activity?.hideKeyboard()
        hideKeyboard()
    }
}
