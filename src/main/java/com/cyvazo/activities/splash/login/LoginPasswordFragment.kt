/*
 * Shows the password step of a phone-number login, where the number arrives in the fragment
 * arguments under "number". A sign-in tap first checks the password length, then calls the login
 * API, stores the returned user and the login flag in preferences, and only then fetches wallet
 * figures. The wallet call opens the home screen whether it succeeds or fails, so a login success
 * always ends at home. The progress overlay is shown before login and hidden on every terminal
 * path, and the forgot-password link passes the same number on to ForgotPasswordFragment.
 */
package com.cyvazo.activities.splash.login

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.splash.SplashBaseFragment
import com.cyvazo.base.BaseFragment
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.getWalletAmount
import com.cyvazo.utils.jsonBoolean
import com.cyvazo.utils.jsonFloat
import com.cyvazo.utils.jsonInt

class LoginPasswordFragment : SplashBaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.frg_login_password, container, false)
        val phoneNumber: TextView = root.findViewById(R.id.phone_number_text)
        // The number is shown as given in the arguments, without the "+91" prefix that signIn
        // adds; a missing argument leaves the text empty.
        phoneNumber.text = arguments?.getString("number")
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val signInButton: TextView = requireView().findViewById(R.id.signin)
        signInButton.setOnClickListener {
            // The API is called only when isPasswordValid passes, and that same check also updates
            // the error styling.
            if (isPasswordValid()) signIn()
        }

        val forgotButton: TextView = requireView().findViewById(R.id.forgot)
        forgotButton.setOnClickListener {
            startForgotPassword()
        }


        val back: ImageView = requireView().findViewById(R.id.back)
        back.setOnClickListener {
            // The back press runs 200 ms after the tap, and the safe call skips it when
            // activity is null at that point.
            Handler().postDelayed(
                {
                    activity?.onBackPressed()
                },
                200
            )
        }

        // The handlers below look views up through requireView() each time, so they rely on the
        // view still being attached when they run.
        val passwordET: TextInputEditText = requireView().findViewById(R.id.password_field)
        passwordET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Any edit clears a shown error and restores the normal border, and the sign-in button
            // is enabled only while the field holds at least one character. A null sequence counts
            // as length 0.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val passwordError: TextView = requireView().findViewById(R.id.phone_number_error)
                passwordError.visibility = View.INVISIBLE
                val layout: TextInputLayout = requireView().findViewById(R.id.phone_number_layout)
                layout.setBackgroundResource(R.drawable.rounded_corner_rect_stroke)
                val signInButton: TextView = requireView().findViewById(R.id.signin)
                signInButton.isEnabled = (s?.length ?: 0) > 0
            }
        })

        // Focus and a click go to the field so that typing can start at once.
        passwordET.requestFocus()
        passwordET.performClick()
    }

    private fun signIn() {
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        // The login number is the stored number with "+91" prepended, so "9876543210" is sent as
        // "+919876543210".
        getApiClass(this)?.login(
            "+91" + arguments?.getString("number"),
            requireView().findViewById<TextInputEditText>(R.id.password_field).text.toString(),
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")
                    // The user and the login flag are saved before getWallet, because the wallet
                    // request reads USER_ID back out of the same preferences.
                    myPrefs?.setUser(clsGson)
                    myPrefs?.set(MyPrefs.Key.ISLOGIN, true)

                    getWallet()
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    BaseFragment.Log.e("response $errorMessage")
                    // On a login error the overlay is hidden and the message is shown, leaving the
                    // user on this screen to retry.
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    errorToast(errorMessage)
                }
            }, javaClass
        )
    }

    /**
     * getWallet runs only after a successful login, which has already stored the user, so USER_ID
     * can be read from preferences here.
     */
    fun getWallet() {
        getApiClass(this)!!.getWallet(
            myPrefs!!.get(MyPrefs.Key.USER_ID),
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")
                    // The four wallet fields from the response are stored under their own keys.
                    // WALLET holds whatever getWalletAmount returns for the credit, discount and
                    // debit totals.
                    myPrefs?.set(MyPrefs.Key.SECURITYDEPOSIT, clsGson.jsonInt("totalSecurityDeposit"))
                    myPrefs?.set(MyPrefs.Key.IS_DEPOSIT_REQUIRED, clsGson.jsonBoolean("depositRequired"))
                    myPrefs?.set(MyPrefs.Key.IS_NEW_USER, clsGson.jsonBoolean("newUser"))
                    myPrefs?.set(
                        MyPrefs.Key.WALLET, getWalletAmount(
                            clsGson.jsonFloat("totalCredit"),
                            clsGson.jsonFloat("totalDiscount"),
                            clsGson.jsonFloat("totalDebit")
                        )
                    )
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    startHomeActivity()

                }

                // A failed wallet call still opens home after hiding the overlay, so the wallet
                // keys keep any earlier values.
                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    BaseFragment.Log.e("response $errorMessage")
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    startHomeActivity()
                }
            }, javaClass
        )
    }


    private fun startForgotPassword() {
        // The forgot-password fragment gets its own copy of the number in a new Bundle. The listed
        // views are passed to setFragment along with the "sign_up_header" tag and the two flags.
        this.splashActivity.setFragment(
            ForgotPasswordFragment().apply {
                this.arguments = Bundle().apply {
                    this.putString("number", this@LoginPasswordFragment.arguments?.getString("number"))
                }
            }, "sign_up_header", true, false, this, *arrayOf<View>(
                requireView().findViewById(R.id.forgot),
                requireView().findViewById(R.id.phone_number_code),
                requireView().findViewById(R.id.phone_number_field),
                requireView().findViewById(R.id.phone_number_layout),
                requireView().findViewById(R.id.phone_number_label),
                requireView().findViewById(R.id.phone_number_label2)
            )
        )
    }

    private fun isPasswordValid(): Boolean {
        val passwordField: TextInputEditText = requireView().findViewById(R.id.password_field)
        val passwordError: TextView = requireView().findViewById(R.id.phone_number_error)
        val layout: TextInputLayout = requireView().findViewById(R.id.phone_number_layout)
        var valid = false
        // A password must have more than five characters: "abc12" (length 5) fails and shows the
        // error, while "abc123" (length 6) passes and clears it.
        if (passwordField.text.toString().length > 5) {
            valid = true
            layout.setBackgroundResource(R.drawable.rounded_corner_rect_stroke)
            passwordError.visibility = View.INVISIBLE
        } else {
            layout.setBackgroundResource(R.drawable.rounded_corner_rect_error)
            passwordError.visibility = View.VISIBLE
        }
        return valid
    }
}
