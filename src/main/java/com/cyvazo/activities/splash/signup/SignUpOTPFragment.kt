/*
 * Runs the one-time-code step of sign-up. It asks the server to send a code to the given number,
 * lets the user type the six-digit code or have it filled from an SMS, and checks it before moving
 * on to SignUpFragment. onActivityCreated first starts SMS listening and then wires the views; the
 * simulated click on otp_time sends the first request. A successful send starts the one-minute
 * countdown that blocks resending. One EditText (otp_field) holds the code, and a text watcher
 * copies its characters into six boxes and enables the verify button once six are present.
 */
package com.cyvazo.activities.splash.signup

import android.content.Context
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
import android.widget.TextView

import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.splash.MySMSBroadcastReceiver
import com.cyvazo.activities.splash.SplashBaseFragment
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.getjsonString

import okhttp3.ResponseBody

/**
 * Gets SMS codes through onOTPReceived, after initOTPListener has handed this fragment to
 * smsBroadcast.
 */
class SignUpOTPFragment : SplashBaseFragment(), MySMSBroadcastReceiver.OTPReceiveListener {

    /**
     * This fragment owns the receiver. It is registered in initTasks and unregistered in
     * onDestroy, so it stays live while the view is gone.
     */
    private val smsBroadcast = MySMSBroadcastReceiver()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frg_otp_verify, container, false)
        (view.findViewById<View>(R.id.phone_number_field) as TextView)
                .text = getString(R.string.plush_91) + ' ' + arguments?.getString("number")
        return view
    }

    /**
     * initTasks runs before clickListeners so the receiver is listening before the first code
     * request goes out from the performClick in clickListeners.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initTasks()
        clickListeners()
    }

    /**
     * Counts down one minute in one-second ticks. Below ten seconds a zero is padded in, so 9000
     * ms shows "00:09" and 45000 ms shows "00:45". It keeps running while the fragment waits on
     * the back stack without a view (SignUpFragment on top); the label is then left alone.
     */
    internal var countDownTimer: CountDownTimer = object : CountDownTimer(60000, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            view?.findViewById<View>(R.id.otp_time)?.let {
                (it as TextView).text = "00" + (if (millisUntilFinished < 10000) ":0" else ":") + millisUntilFinished / 1000
            }
        }

        // The resend_code text set here is the value the otp_time click listener tests before it
        // allows another send.
        override fun onFinish() {
                view?.findViewById<View>(R.id.otp_time)?.let {
                    (it as TextView).text = getString(R.string.resend_code)
                }
        }
    }

    private fun clickListeners() {
        requireView().findViewById<View>(R.id.otp_time).setOnClickListener {
            val timer = requireView().findViewById<View>(R.id.otp_time) as TextView
            // While the countdown runs the label reads something like "00:45", so clicks are
            // ignored. The performClick just below sends the first request only if the label's
            // starting layout text matches one of these two values.
            if (timer.text == getString(R.string.resend_code) || timer.text == "00:00") {
                sendOtp()
            }
        }
        requireView().findViewById<View>(R.id.otp_time).performClick()
        requireView().findViewById<View>(R.id.getstarted).setOnClickListener {
            optVerifyAPI()
        }
        requireView().findViewById<View>(R.id.back).setOnClickListener {
            // The pop is posted to the main looper and runs 200 ms after the tap.
            Handler().postDelayed({
                activity?.onBackPressed()
            }, 200)
        }
        // Tapping the shown number acts like back, returning to the step where the number was
        // entered.
        requireView().findViewById<View>(R.id.phone_number_field).setOnClickListener {
            (requireView().findViewById<View>(R.id.back)).performClick()
        }
        requireView().findViewById<View>(R.id.otp_label1).setOnClickListener {
            requireView().findViewById<View>(R.id.otp_field).requestFocus()
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            imm.showSoftInput(requireView().findViewById<View>(R.id.otp_field), InputMethodManager.SHOW_IMPLICIT)
        }
        // The field starts empty, so the first box starts out as the highlighted next slot.
        requireView().findViewById<TextView>(R.id.otp1).isActivated = true
        requireView().findViewById<EditText>(R.id.otp_field).addTextChangedListener(object : TextWatcher {
            // Example: with "123", boxes 1 to 3 show 1, 2 and 3 and only otp4 is activated. At
            // five characters otp6 is activated. At six it stays activated, focus and keyboard are
            // dropped, and getstarted is enabled. Characters past the sixth are never shown in a
            // box.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                requireView().findViewById<TextView>(R.id.otp1).isActivated = s.isEmpty()
                requireView().findViewById<TextView>(R.id.otp2).isActivated = s.length == 1
                requireView().findViewById<TextView>(R.id.otp3).isActivated = s.length == 2
                requireView().findViewById<TextView>(R.id.otp4).isActivated = s.length == 3
                requireView().findViewById<TextView>(R.id.otp5).isActivated = s.length == 4
                requireView().findViewById<TextView>(R.id.otp6).isActivated = s.length > 4

                requireView().findViewById<TextView>(R.id.otp6).text = if (s.length > 5) "" + s[5] else ""
                requireView().findViewById<TextView>(R.id.otp5).text = if (s.length > 4) "" + s[4] else ""
                requireView().findViewById<TextView>(R.id.otp4).text = if (s.length > 3) "" + s[3] else ""
                requireView().findViewById<TextView>(R.id.otp3).text = if (s.length > 2) "" + s[2] else ""
                requireView().findViewById<TextView>(R.id.otp2).text = if (s.length > 1) "" + s[1] else ""
                requireView().findViewById<TextView>(R.id.otp1).text = if (s.isNotEmpty()) "" + s[0] else ""

                if(s.length > 5){
                    requireView().findViewById<View>(R.id.otp_field).clearFocus()
                    hideSoftKeyboard(requireView().findViewById<View>(R.id.otp_field))
                }
                // Falling back below six characters disables verify again.
                requireView().findViewById<View>(R.id.getstarted).isEnabled = s.length > 5
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // On blur no box is highlighted. On focus the watcher's rule is applied again to the
        // current text, so the highlight matches what is already typed.
        requireView().findViewById<View>(R.id.otp_field).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                requireView().findViewById<TextView>(R.id.otp1).isActivated = false
                requireView().findViewById<TextView>(R.id.otp2).isActivated = false
                requireView().findViewById<TextView>(R.id.otp3).isActivated = false
                requireView().findViewById<TextView>(R.id.otp4).isActivated = false
                requireView().findViewById<TextView>(R.id.otp5).isActivated = false
                requireView().findViewById<TextView>(R.id.otp6).isActivated = false
            } else {
                requireView().findViewById<TextView>(R.id.otp1).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.isEmpty()
                requireView().findViewById<TextView>(R.id.otp2).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.length  == 1
                requireView().findViewById<TextView>(R.id.otp3).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.length == 2
                requireView().findViewById<TextView>(R.id.otp4).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.length  == 3
                requireView().findViewById<TextView>(R.id.otp5).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.length  == 4
                requireView().findViewById<TextView>(R.id.otp6).isActivated = requireView().findViewById<EditText>(R.id.otp_field).text.length  > 4
            }
        }
        // Focuses the field and opens the keyboard as soon as the screen is set up.
        requireView().findViewById<View>(R.id.otp_label1).performClick()
    }

    /**
     * Sends "+91" plus the number argument together with the typed code. On success it replaces
     * this step with SignUpFragment. On error it shows the server message and stays on this step.
     */
    private fun optVerifyAPI() {
        requireView().findViewById<View>(R.id.progress)?.let {
            it.visibility = View.VISIBLE
        }
        getApiClass(this)?.otp_verify("+91" + arguments?.getString("number"),
                (requireView().findViewById<View>(R.id.otp_field) as EditText)
                .text.toString(),
                object : OnApiResponseListener<JsonElement> {
                    override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                        Log.d("response " + clsGson)
                        requireView().findViewById<View>(R.id.progress)?.let {
                            it.visibility = View.GONE
                        }
                        // The next fragment gets the same "number" argument this fragment
                        // received, so the phone number carries through.
                        splashActivity.setFragment(SignUpFragment().apply {
                            arguments= Bundle().apply {
                                putString("number", this@SignUpOTPFragment.arguments?.getString("number"))
                                // The verified "id" from the response is passed on as the user id.
                                putString(BundleCode.USER_ID,clsGson.getjsonString("id"))
                            }
                        },"sign_up_header",true,false,this@SignUpOTPFragment, *arrayOf(
                                requireView().findViewById<View>(R.id.phone_number_field)
                        ))
                    }

                    // The progress view is hidden on both paths, so the user can try verifying
                    // again.
                    override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                        Log.e("response $errorMessage")
                        requireView().findViewById<View>(R.id.progress)?.let {
                            it.visibility = View.GONE
                        }
                        errorToast(errorMessage)
                    }
                }, javaClass)
    }

    private fun registerBroadcast() {
        val mIntentFilter = IntentFilter()
        mIntentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Passing the SEND permission means only a sender holding it, normally Google Play
        // services, can deliver SMS_RETRIEVED_ACTION to this receiver, which is therefore exported
        // (API 34+ requires the flag).
        activity?.let { ContextCompat.registerReceiver(it, smsBroadcast, mIntentFilter,
                "com.google.android.gms.auth.api.phone.permission.SEND", null, ContextCompat.RECEIVER_EXPORTED) }
    }

    /**
     * The receiver is registered and its listener set before startSmsRetriever is called, so a
     * message delivered by the retriever finds a listener.
     */
    private fun initTasks() {
        registerBroadcast()
        smsBroadcast.initOTPListener(this)
        val client = SmsRetriever.getClient(requireContext()) //context from activity or fragment
        client.startSmsRetriever()
    }

    /**
     * Shows progresscode, then asks the server to send a code to "+91" plus the number. On success
     * the label is set to "01:00" and the timer starts; its first tick replaces that text. On
     * failure a toast appears and back is clicked, so after 200 ms the user is returned to the
     * previous step.
     */
    private fun sendOtp() {
        requireView().findViewById<View>(R.id.progresscode).visibility = View.VISIBLE
        getApiClass(this)?.onboard("+91"+arguments?.getString("number"),
                object : OnApiResponseListener<ResponseBody> {
                    override fun onResponseComplete(clsGson: ResponseBody, requestCode: Int) {
                        Log.d("response " + clsGson)
                        requireView().findViewById<TextView>(R.id.otp_time).text = "01:00"
                        requireView().findViewById<View>(R.id.progresscode)?.let {
                            it.visibility = View.GONE
                        }
                        // Resend is only reachable after the timer has finished or shows "00:00",
                        // so this starts a fresh minute.
                        countDownTimer.start()
                    }

                    override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                        Log.e("response " + errorMessage)
                        requireView().findViewById<View>(R.id.progresscode)?.let {
                            it.visibility = View.GONE
                        }
                        errorToast(getString(R.string.unable_to_send_otp))
                        requireView().findViewById<View>(R.id.back).performClick()
                    }
                }, javaClass)
    }

    /**
     * Only six-character codes are used. Focus and keyboard are dropped first, then setText fires
     * the text watcher, which fills the boxes and enables getstarted. Verification still waits for
     * the user to tap it.
     */
    override fun onOTPReceived(otp: String) {
        Log.d(otp)
        if (otp.length == 6) {
            requireView().findViewById<View>(R.id.otp_field)?.let {
                it.clearFocus()
            }

            hideSoftKeyboard(requireView().findViewById<View>(R.id.otp_field))

            requireView().findViewById<View>(R.id.otp_field)?.let {
                (it as EditText).setText(otp)
            }

        }
    }

    /**
     * The cleanup is done in onDestroy rather than when the view goes away, so SMS listening and
     * the countdown survive while the fragment sits on the back stack.
     */
    override fun onDestroy() {
        unRegisterSMS()
        countDownTimer.cancel()
        super.onDestroy()
    }

    private fun unRegisterSMS() {
        activity?.unregisterReceiver(smsBroadcast)
    }
}
