/*
 * Runs the login step that asks for a phone number and checks it with the server. The typed number
 * is validated and, once the terms box is ticked, sent with a "+91" prefix. A success response
 * opens LoginPasswordFragment, while a 404 opens SignUpOTPFragment. Both screens get the local
 * number through startFrg. The text watcher and the checkbox listener share one rule for enabling
 * the button, and each edit clears the error styling that isMobileValid sets.
 */
package com.cyvazo.activities.splash.login

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

import com.cyvazo.R
import com.cyvazo.activities.splash.SplashBaseFragment
import com.cyvazo.activities.splash.signup.SignUpOTPFragment
import com.cyvazo.base.BaseFragment
import com.cyvazo.retrofit.API
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.highlightSubStrings
import com.cyvazo.utils.isMobileValid

import kotlinx.android.synthetic.main.frg_login_number.*

import okhttp3.ResponseBody

class LoginNumberFragment : SplashBaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.frg_login_number, container, false)
        hideSoftKeyboard(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initTasks runs before clickListeners, and both touch the layout's synthetic views, so
        // they are called here, after onCreateView has inflated the layout.
        initTasks()
        clickListeners()
    }

    private fun clickListeners() {
        getstarted.setOnClickListener {
            // This validation call also switches the field between its error and normal styling,
            // so a rejected tap shows the error without sending a request.
            if (isMobileValid()) {
                checkMobile()
            }
        }

        back.setOnClickListener {
            hideSoftKeyboard(phone_number_field)
            // The 200 ms delay lets the keyboard close before the activity goes back.
            Handler().postDelayed({
                activity?.onBackPressed()
            }, 200)
        }

        tv_terms_conditions.highlightSubStrings(
            listOf(
                getString(R.string.privacy_policy),
                getString(R.string.terms_and_conditions)
            ),
            isBold = true,
            color = R.color.black
        ) {
            hideKeyboard()
            // The callback gets the tapped substring, which is matched against the same resources
            // used to build the highlight list. Any other value does nothing.
            when (it) {
                getString(R.string.privacy_policy) -> {

                    startWeb(
                        getString(R.string.privacy_policy_link),
                        getString(R.string.privacy_policy_word_capital)
                    )
                }
                getString(R.string.terms_and_conditions) -> {

                    startWeb(
                        getString(R.string.terms_condition_link),
                        getString(R.string.terms_and_conditions_word_capital)
                    )
                }
            }
        }

        // This uses the same rule as the text watcher: the button is enabled only when the trimmed
        // number is non-empty and the box is checked. A field holding only spaces keeps it
        // disabled.
        ckbx_terms_condition.setOnCheckedChangeListener { buttonView, isChecked ->
            getstarted.isEnabled = phone_number_field.text.toString().trim().isNotEmpty() &&
                    isChecked
        }

    }

    private fun initTasks() {

        // API.setToken is called with two empty strings before this screen sends its check
        // request.
        API.setToken("", "")
        phone_number_field.requestFocus()
        // The !! throws if the fragment is no longer attached to an activity.
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        phone_number_field.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Any edit removes the error state that a failed isMobileValid check left behind.
                phone_number_error.visibility = View.INVISIBLE
                phone_number_layout.setBackgroundResource(R.drawable.rounded_corner_rect_stroke)

                getstarted.isEnabled =
                    s.trim().isNotEmpty() && ckbx_terms_condition.isChecked

            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                val mobile = s.toString()
                if (mobile.isNotEmpty()) {
                    // Strip an entered country code prefix, the field holds only the local number
                    if (mobile.startsWith(getString(R.string.plush_91))) {
                        // setText fires this watcher again. On that second pass the prefix is
                        // already gone, so the branch is skipped and there is no loop. If the text
                        // is the plush_91 string followed by digits, only the digits remain.
                        phone_number_field.setText(mobile.removePrefix(
                            getString(R.string.plush_91)
                        ))

                        // setText moves the cursor back to the start, so it is put at the end
                        // again for further typing.
                        phone_number_field.setSelection(phone_number_field.length())
                    }
                }
            }
        })
    }


    private fun checkMobile() {
        progress?.visibility = View.VISIBLE
        getApiClass(this)?.check(
            "+91" + phone_number_field.text.toString(),
            object : OnApiResponseListener<ResponseBody> {
                // Any successful response means the number is known, and the body is only logged.
                override fun onResponseComplete(clsGson: ResponseBody, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")

                    progress?.visibility = View.GONE

                    startFrg(LoginPasswordFragment())

                }

                override fun onResponseError(
                    errorMessage: String,
                    requestCode: Int,
                    responseCode: Int
                ) {
                    BaseFragment.Log.e("response $errorMessage $responseCode")
                    progress?.visibility = View.GONE

                    // A 404 means the number is not registered, so the flow moves to OTP sign-up.
                    // Every other error code is shown as a toast.
                    if (responseCode == 404) {
                        sendOtp()
                    } else
                        errorToast(errorMessage)
                }

            },
            javaClass
        )

    }


    private fun sendOtp() {
        startFrg(SignUpOTPFragment())
    }

    fun startFrg(fragment: Fragment) {
        progress?.visibility = View.GONE

        val bundle = Bundle()
        // The "number" argument holds the field text without the "+91" prefix that checkMobile
        // adds.
        bundle.putString("number", phone_number_field.text.toString())
        fragment.arguments = bundle
        // The tag, both flags, this fragment and the listed header views are passed to the
        // activity's setFragment together with the target fragment.
        splashActivity.setFragment(
            fragment,
            "sign_up_header",
            true,
            false,
            this,
            phone_number_code,
            phone_number_field,
            phone_number_label,
            frg_splash_logo,
            phone_number_layout
        )
    }

    /**
     * This returns whether the number passes the shared utility check, and it sets the matching
     * background and error visibility as a side effect.
     */
    private fun isMobileValid(): Boolean {

        return if (isMobileValid(phone_number_field.text.toString())) {

            phone_number_layout.setBackgroundResource(R.drawable.rounded_corner_rect_stroke)
            phone_number_error.visibility = View.INVISIBLE
            true

        } else {

            phone_number_layout.setBackgroundResource(R.drawable.rounded_corner_rect_error)
            phone_number_error.visibility = View.VISIBLE
            false
        }
    }

}
