/*
 * Lets the user enter a phone number before resetting a password. The view is filled from the
 * "number" argument, and is relabelled with no back arrow when hosted by HomeActivity.
 * onActivityCreated wires the listeners, which need the view that onCreateView returned. A tap on
 * the button checks the number and, if it passes, opens ForgotPasswordPinFragment with that
 * number.
 */
package com.cyvazo.activities.splash.login

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cyvazo.R
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.splash.SplashBaseFragment
import com.cyvazo.base.BaseFragment
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.isMobileValid

import okhttp3.ResponseBody

class ForgotPasswordFragment : SplashBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frg_forgot_password, container, false)
        view.findViewById<EditText>(R.id.phone_number_field).setText(arguments?.getString("number"))
        // Inside HomeActivity the screen is a change-password step, so the button and heading get
        // other strings and back is hidden.
        if (activity is HomeActivity) {
            view.findViewById<TextView>(R.id.getstarted).text = getString(R.string.change)
            view.findViewById<TextView>(R.id.lets_go_label).text = getString(R.string.space_password)
            view.findViewById<ImageView>(R.id.back).visibility = View.GONE
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        clickListeners()

    }

    private fun clickListeners() {
        // Nothing moves on unless the check passes; on failure the check itself shows the error
        // state.
        requireView().findViewById<TextView>(R.id.getstarted).setOnClickListener {
            if (isMobileValid()) resetPassword()
        }

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {

            // Back runs 200 ms later; activity is read then, so a detached fragment skips
            // it.
            Handler().postDelayed(
                {
                    activity?.onBackPressed()
                }, 200
            )

        }


        requireView().findViewById<EditText>(R.id.phone_number_field).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            // Every edit clears the error state that a failed check set. The button is enabled
            // only while the field holds at least one character.
            override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {
                requireView().findViewById<TextView>(R.id.phone_number_error).visibility = View.INVISIBLE
                requireView().findViewById<LinearLayout>(R.id.phone_number_layout).setBackgroundResource(R.drawable.rounded_corner_rect_stroke)
                requireView().findViewById<TextView>(R.id.getstarted).isEnabled = cs.length > 0
            }
        })

        // The field is filled again here, after the watcher is added, so onTextChanged runs for
        // the filled-in text and sets the button state. For example, a passed "9876543210" has
        // length 10 and enables the button, while a missing argument leaves it empty.
        requireView().findViewById<EditText>(R.id.phone_number_field).setText(arguments?.getString("number"))
        requireView().findViewById<EditText>(R.id.phone_number_field).requestFocus()
    }

    private fun sendOtp() {
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        getApiClass(this)?.forgot(
            "+91" + requireView().findViewById<EditText>(R.id.phone_number_field).text,
            object : OnApiResponseListener<ResponseBody> {
                override fun onResponseComplete(clsGson: ResponseBody, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {

                    BaseFragment.Log.e("response $errorMessage")
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    errorToast(getString(R.string.unable_to_send_otp))
                }
            }, javaClass
        )
    }

    /**
     * The number is passed as typed, with no country code added. The target fragment and request
     * code are copied, so the PIN screen reports to the same target as this one. The listed views
     * go to setActivityFragment along with the new fragment.
     */
    private fun resetPassword() {
        val fragment = ForgotPasswordPinFragment()
        val bundle = Bundle()
        bundle.putString("number", requireView().findViewById<EditText>(R.id.phone_number_field).text.toString())
        fragment.arguments = bundle
        fragment.setTargetFragment(targetFragment, targetRequestCode)
        setActivityFragment(
            fragment,
            "", true, false, this,
            requireView().findViewById<ImageView>(R.id.frg_splash_logo), requireView().findViewById(R.id.lets_go_label), requireView().findViewById(R.id.phone_number_label), requireView().findViewById(R.id.phone_number_code), requireView().findViewById(R.id.phone_number_layout), requireView().findViewById(R.id.phone_number_field), requireView().findViewById(R.id.lets_go_label1)
        )
    }

    /**
     * The call with a String argument goes to the imported top-level isMobileValid, not to this
     * no-argument method. A valid number resets the field's border and hides the error text. An
     * invalid one switches to the error border and shows the error text.
     */
    private fun isMobileValid(): Boolean {
        var isMobileValid = false
        when {
            isMobileValid(requireView().findViewById<EditText>(R.id.phone_number_field).text.toString()) -> {
                isMobileValid = true
                requireView().findViewById<LinearLayout>(R.id.phone_number_layout).setBackgroundResource(R.drawable.rounded_corner_rect_stroke)
                requireView().findViewById<TextView>(R.id.phone_number_error).visibility = View.INVISIBLE
            }
            else -> {
                requireView().findViewById<LinearLayout>(R.id.phone_number_layout).setBackgroundResource(R.drawable.rounded_corner_rect_error)
                requireView().findViewById<TextView>(R.id.phone_number_error).visibility = View.VISIBLE
            }
        }
        return isMobileValid
    }

}
