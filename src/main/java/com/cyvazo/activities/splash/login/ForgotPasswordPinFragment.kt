/*
 * Runs the forgot-password screen. It asks the server for a one-time code for the number passed in
 * the arguments, with "+91" put in front. It then collects the six-digit code and a new password
 * and sends them to the reset call. The code comes in either by typing into otp_field, whose text
 * is copied into the six boxes otp1 to otp6, or from the SMS receiver, which calls onOTPReceived
 * and sets that same field. A successful code request starts the 60-second timer. When the timer
 * ends, its label shows the resend string, and only then does tapping the label ask for another
 * code.
 */
package com.cyvazo.activities.splash.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.cyvazo.R
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.splash.MySMSBroadcastReceiver
import com.cyvazo.activities.splash.SplashActivity
import com.cyvazo.base.BaseFragment
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.setFormattedNumber

import okhttp3.ResponseBody

/**
 * Implements the receiver's listener so that MySMSBroadcastReceiver can pass the retrieved code
 * back through onOTPReceived.
 */
class ForgotPasswordPinFragment : BaseFragment(), MySMSBroadcastReceiver.OTPReceiveListener {

    /**
     * One receiver instance is kept for the life of the fragment because unRegisterBroadcast must
     * pass the same object that registerBroadcast registered.
     */
    private val smsBroadcast = MySMSBroadcastReceiver()

    // One-minute countdown before a new code can be requested
    internal var countDownTimer: CountDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Under 10 s a zero pads the seconds. For example, 45000 ms left shows "00:45" and
            // 9400 shows "00:09", because millisUntilFinished / 1000 truncates.
            requireView().findViewById<TextView>(R.id.otp_time).text = "00${if (millisUntilFinished < 10000) ":0" else ":"}${millisUntilFinished / 1000}"
        }

        // The resend string set here is the exact text the otp_time click listener compares
        // against, so a tap is only accepted after the countdown has ended.
        override fun onFinish() {
            requireView().findViewById<TextView>(R.id.otp_time).text = getString(R.string.resend_code)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.frg_forgot_password_pin, container, false)
        // The same "+91" plus argument string is shown here and sent to both the forgot call and
        // the reset call.
        view.findViewById<TextView>(R.id.phone_number_field).setFormattedNumber("+91${arguments?.getString("number")}")
        // Inside HomeActivity the back arrow is hidden. initTasks gives the number field an edit
        // icon only when the host is SplashActivity.
        if (activity is HomeActivity) {
            view.findViewById<ImageView>(R.id.back).visibility = View.GONE
        }
        return view
    }

    /**
     * Setup runs here and not in onCreateView because every helper finds its widgets through
     * requireView, which works only after the view has been returned.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initTasks()
        clickListeners()
    }

    private fun clickListeners() {
        // While the countdown shows digits the text does not match the resend string, so taps are
        // ignored.
        requireView().findViewById<TextView>(R.id.otp_time).setOnClickListener {
            if (requireView().findViewById<TextView>(R.id.otp_time).text == getString(R.string.resend_code)) {
                sendOtp()
            }
        }
        // This click is made in code, so the first code is requested only if the label's text at
        // this moment equals the resend string.
        requireView().findViewById<TextView>(R.id.otp_time).performClick()
        // The button can be enabled while the OTP is still short, so isValid repeats the full
        // check before any reset request.
        requireView().findViewById<TextView>(R.id.getstarted).setOnClickListener {
            if (isValid()) {
                resetPassword()
            }
        }
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            // Going back waits 200 ms before it runs.
            Handler().postDelayed({ activity?.onBackPressed() }, 200)
        }
        // Tapping the row of boxes moves focus from the password to otp_field and asks for the
        // soft keyboard to be shown.
        requireView().findViewById<LinearLayout>(R.id.otp_label1).setOnClickListener {
            requireView().findViewById<TextInputEditText>(R.id.password_field).clearFocus()
            requireView().findViewById<EditText>(R.id.otp_field).requestFocus()
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(requireView().findViewById<EditText>(R.id.otp_field), InputMethodManager.SHOW_IMPLICIT)
        }
        // The first box starts highlighted, which matches what onOTPTextChanged sets when the text
        // is empty.
        requireView().findViewById<TextView>(R.id.otp1).isActivated = true
        requireView().findViewById<EditText>(R.id.otp_field).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Each edit first clears any error look that isValid set, then redraws the boxes, then
            // updates the submit button.
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                setOTPBackground(R.drawable.textview_state)
                requireView().findViewById<TextView>(R.id.otp_error).visibility = View.INVISIBLE
                onOTPTextChanged(text)
                setEnable()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        requireView().findViewById<TextInputEditText>(R.id.password_field).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Editing the password removes the error background and message that isValid shows for
            // a short password.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                requireView().findViewById<TextInputLayout>(R.id.phone_number_layout).setBackgroundResource(R.drawable.edittext_state)
                requireView().findViewById<TextView>(R.id.password_error).visibility = View.INVISIBLE
                setEnable()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // On focus changes, box highlighting moves between the OTP row and the password field.
        requireView().findViewById<TextInputEditText>(R.id.password_field).setOnFocusChangeListener { _, hasFocus ->
            onPasswordFocusChanged(hasFocus)

        }
    }

    /**
     * The receiver is registered and given this listener before the retriever starts, so a
     * retrieved SMS broadcast has a registered target.
     */
    private fun initTasks() {
        registerBroadcast()
        smsBroadcast.initOTPListener(this)
        SmsRetriever.getClient(requireContext()).startSmsRetriever()
        // From the splash flow the number field gets an edit icon, and tapping it acts the same as
        // the back arrow.
        if (activity is SplashActivity) {
            requireView().findViewById<TextView>(R.id.phone_number_field).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_edit_phone), null)
            requireView().findViewById<TextView>(R.id.phone_number_field).setOnClickListener {
                requireView().findViewById<ImageView>(R.id.back).performClick()
            }
        }
    }

    /**
     * Only a code of exactly six characters is used. setText fires the OTP TextWatcher, which
     * fills the boxes and moves focus to the password field.
     */
    override fun onOTPReceived(otp: String) {
        BaseFragment.Log.d("OTP received")
        if (otp.length == 6) {
            requireView().findViewById<EditText>(R.id.otp_field)?.clearFocus()
            hideSoftKeyboard(requireView().findViewById<EditText>(R.id.otp_field))
            requireView().findViewById<EditText>(R.id.otp_field)?.setText(otp)
        }
    }

    /**
     * The OTP is checked first, so only one error shows at a time. The password needs at least six
     * characters: for example "abc12" (length 5) fails, while "abc123" passes.
     */
    private fun isValid(): Boolean {
        return if (requireView().findViewById<EditText>(R.id.otp_field).length() < 6) {
            setOTPBackground(R.drawable.rounded_corner_rect_error)
            requireView().findViewById<TextView>(R.id.otp_error).visibility = View.VISIBLE
            false
        } else if (requireView().findViewById<TextInputEditText>(R.id.password_field).text.toString().length <= 5) {
            requireView().findViewById<TextInputLayout>(R.id.phone_number_layout).setBackgroundResource(R.drawable.edittext_state_error)
            requireView().findViewById<TextView>(R.id.password_error).visibility = View.VISIBLE
            false
        } else {
            true
        }
    }

    /**
     * Only a non-empty password is needed to enable the button; the code length is checked later
     * in isValid. The !! relies on the field's text not being null.
     */
    private fun setEnable() {
        requireView().findViewById<TextView>(R.id.getstarted).isEnabled = requireView().findViewById<TextInputEditText>(R.id.password_field).text!!.isNotEmpty()
    }
    /**
     * Sends the code, the prefixed number and the new password to reset, and shows the progress
     * overlay until a response comes back.
     */
    private fun resetPassword() {
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        getApiClass(this)?.reset(
            requireView().findViewById<EditText>(R.id.otp_field).text.toString(), "+91${arguments?.getString("number")}",
            requireView().findViewById<TextInputEditText>(R.id.password_field).text.toString(), object : OnApiResponseListener<ResponseBody> {
                override fun onResponseComplete(clsGson: ResponseBody, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")
                    val intent = Intent()
                    intent.putExtra("isLogout", true)
                    // Passes request code 1002 and an isLogout extra directly to the target
                    // fragment, then calls onBackPressed on the activity twice.
                    targetFragment?.onActivityResult(1002, Activity.RESULT_OK, intent)
                    activity?.onBackPressed()
                    activity?.onBackPressed()
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                }

                // On failure the server's own message is shown, and the user stays on the screen
                // to try again.
                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    BaseFragment.Log.e("response $errorMessage")
                    errorToast(errorMessage)
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                }
            }, javaClass
        )
    }

    /**
     * Asks the server to send a code to the prefixed number. The progresscode overlay stays
     * visible until the request finishes.
     */
    private fun sendOtp() {
        requireView().findViewById<RelativeLayout>(R.id.progresscode).visibility = View.VISIBLE
        getApiClass(this)?.forgot("+91${arguments?.getString("number")}", object : OnApiResponseListener<ResponseBody> {
            override fun onResponseComplete(clsGson: ResponseBody, requestCode: Int) {
                BaseFragment.Log.d("response $clsGson")
                infoToast(getString(R.string.otp_sent_success))
                // "01:00" is set right away so the label shows a full minute before the timer's
                // first tick.
                requireView().findViewById<TextView>(R.id.otp_time).text = "01:00"
                requireView().findViewById<RelativeLayout>(R.id.progresscode).visibility = View.GONE
                countDownTimer.start()
                // The click made in code puts focus on the OTP field and opens the keyboard, ready
                // for the new code.
                requireView().findViewById<LinearLayout>(R.id.otp_label1).performClick()
            }

            override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                BaseFragment.Log.e("response $errorMessage")
                errorToast(getString(R.string.unable_to_send_otp))
                requireView().findViewById<RelativeLayout>(R.id.progresscode).visibility = View.GONE
                // If the code cannot be sent, the screen leaves through the back arrow's delayed
                // back action.
                requireView().findViewById<ImageView>(R.id.back).performClick()
            }
        }, javaClass)
    }

    /**
     * The box at the next free position is highlighted; otp6 stays highlighted at both length 5
     * and length 6. For example, with "123" the boxes show 1, 2, 3 and otp4 is highlighted. At
     * length 6 focus moves on to the password field.
     */
    private fun onOTPTextChanged(text: CharSequence) {
        requireView().findViewById<TextView>(R.id.otp1).isActivated = text.isEmpty()
        requireView().findViewById<TextView>(R.id.otp2).isActivated = text.length == 1
        requireView().findViewById<TextView>(R.id.otp3).isActivated = text.length == 2
        requireView().findViewById<TextView>(R.id.otp4).isActivated = text.length == 3
        requireView().findViewById<TextView>(R.id.otp5).isActivated = text.length == 4
        requireView().findViewById<TextView>(R.id.otp6).isActivated = text.length > 4
        requireView().findViewById<TextView>(R.id.otp6).text = if (text.length > 5) "" + text[5] else ""
        requireView().findViewById<TextView>(R.id.otp5).text = if (text.length > 4) "" + text[4] else ""
        requireView().findViewById<TextView>(R.id.otp4).text = if (text.length > 3) "" + text[3] else ""
        requireView().findViewById<TextView>(R.id.otp3).text = if (text.length > 2) "" + text[2] else ""
        requireView().findViewById<TextView>(R.id.otp2).text = if (text.length > 1) "" + text[1] else ""
        requireView().findViewById<TextView>(R.id.otp1).text = if (text.length > 0) "" + text[0] else ""
        if (text.length > 5) {
            requireView().findViewById<TextInputEditText>(R.id.password_field).requestFocus()
        }
    }

    private fun registerBroadcast() {
        val filter = IntentFilter()
        filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Only broadcasts from senders holding SmsRetriever.SEND_PERMISSION reach this receiver. It
        // is exported, as the sender is Play services (API 34+ requires the flag).
        activity?.let { ContextCompat.registerReceiver(it, smsBroadcast, filter, SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED) }
    }

    /**
     * While the password has focus, no box is highlighted. When it loses focus, the highlight is
     * worked out again from otp_field's length with the same rule that onOTPTextChanged uses.
     */
    private fun onPasswordFocusChanged(isFocus: Boolean) {
        if (isFocus) {
            requireView().findViewById<TextView>(R.id.otp1).isActivated = false
            requireView().findViewById<TextView>(R.id.otp2).isActivated = false
            requireView().findViewById<TextView>(R.id.otp3).isActivated = false
            requireView().findViewById<TextView>(R.id.otp4).isActivated = false
            requireView().findViewById<TextView>(R.id.otp5).isActivated = false
            requireView().findViewById<TextView>(R.id.otp6).isActivated = false
        } else {
            requireView().findViewById<TextView>(R.id.otp1).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.isEmpty()
            requireView().findViewById<TextView>(R.id.otp2).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.length == 1
            requireView().findViewById<TextView>(R.id.otp3).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.length == 2
            requireView().findViewById<TextView>(R.id.otp4).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.length == 3
            requireView().findViewById<TextView>(R.id.otp5).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.length == 4
            requireView().findViewById<TextView>(R.id.otp6).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.length > 4
            requireView().findViewById<TextInputEditText>(R.id.password_field).clearFocus()
        }
    }

    /**
     * All six boxes always get the same drawable, whether that is the normal state or the error
     * look.
     */
    private fun setOTPBackground(drawable: Int) {
        requireView().findViewById<TextView>(R.id.otp1).setBackgroundResource(drawable)
        requireView().findViewById<TextView>(R.id.otp2).setBackgroundResource(drawable)
        requireView().findViewById<TextView>(R.id.otp3).setBackgroundResource(drawable)
        requireView().findViewById<TextView>(R.id.otp4).setBackgroundResource(drawable)
        requireView().findViewById<TextView>(R.id.otp5).setBackgroundResource(drawable)
        requireView().findViewById<TextView>(R.id.otp6).setBackgroundResource(drawable)
    }

    /**
     * The keyboard is hidden when the fragment is no longer visible.
     */
    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }

    /**
     * The receiver is unregistered and the timer cancelled before the base class tears down, so
     * neither calls back into the fragment after this point.
     */
    override fun onDestroy() {
        unRegisterBroadcast()
        countDownTimer.cancel()
        super.onDestroy()
    }

    private fun unRegisterBroadcast() {
        // Unregisters through the activity, which is the same context used in registerBroadcast.
        // If the activity is null, nothing is unregistered.
        activity?.unregisterReceiver(smsBroadcast)
    }
}
