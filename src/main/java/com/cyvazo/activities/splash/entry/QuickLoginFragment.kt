/*
 * Shows the quick-login landing screen. Tapping the phone field moves to LoginNumberFragment with
 * a shared-element animation, and the terms text opens the privacy policy or the terms page
 * through startWeb.
 */
package com.cyvazo.activities.splash.entry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyvazo.R
import com.cyvazo.activities.splash.SplashBaseFragment
import com.cyvazo.activities.splash.login.LoginNumberFragment
import com.cyvazo.utils.highlightSubStrings
import kotlinx.android.synthetic.main.frg_quick_login.*

class QuickLoginFragment : SplashBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frg_quick_login, container, false)
        hideSoftKeyboard(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        phone_number_field.setOnClickListener {
            // The login fragment replaces this one and goes on the back stack. Passing this as
            // fromFrg turns on the transitions, and each listed view animates to the view in the
            // login layout with the same transitionName.
            splashActivity.setFragment(LoginNumberFragment(), "sign_up_header", true, false, this@QuickLoginFragment,
                    frg_splash_logo,
                    lets_go_label,
                    phone_number_label,
                    phone_number_code,
                    phone_number_layout,
                    phone_number_field,
                    tv_terms_conditions,
                    confirm2)
        }

        // The click callback receives the tapped substring, which is matched against the same two
        // strings to pick which link and title to open.
        tv_terms_conditions.highlightSubStrings(listOf(getString(R.string.privacy_policy), getString(R.string.terms_and_conditions)), isUnderline = true, color = R.color.black) {
            when (it) {
                getString(R.string.privacy_policy) -> startWeb(getString(R.string.privacy_policy_link), getString(R.string.privacy_policy_word_capital))
                getString(R.string.terms_and_conditions) -> startWeb(getString(R.string.terms_condition_link), getString(R.string.terms_and_conditions_word_capital))
            }
        }
    }
}
