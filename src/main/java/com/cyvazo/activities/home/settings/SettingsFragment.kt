package com.cyvazo.activities.home.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.AlertBNDrawerFragment
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.home.settings.profile.ProfileFragment
import com.cyvazo.activities.home.tariff.TariffsFragment
import com.cyvazo.activities.splash.SplashActivity
import com.cyvazo.activities.splash.entry.SplashFragment
import com.cyvazo.activities.splash.login.ForgotPasswordFragment
import com.cyvazo.base.BaseFragment
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.jsonString

import kotlinx.android.synthetic.main.frg_settings.*

import okhttp3.ResponseBody

/**
 * Settings hub from the drawer. Each row opens its screen over this one with a back stack entry
 * and the row's text as title; change password reuses the forgotten-password screens, which
 * relabel themselves under HomeActivity. With the "profile" argument set, the profile opens at
 * once.
 */
class SettingsFragment : HomeBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frg_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        clickListeners()
        if (savedInstanceState == null && arguments?.getBoolean("profile") == true)
            openScreen(ProfileFragment(), getString(R.string.profile))
    }

    private fun clickListeners() {
        tv_issues.setOnClickListener { openScreen(IssueFragment(), rowTitle(it)) }
        tv_coupons.setOnClickListener { openScreen(CouponFragment(), rowTitle(it)) }
        tv_badges.setOnClickListener { openScreen(BadgesFragment(), rowTitle(it)) }
        tv_tariffs.setOnClickListener { openScreen(TariffsFragment(), rowTitle(it)) }
        tv_help.setOnClickListener {
            openScreen(WebFragment().apply {
                arguments = Bundle().apply {
                    putString("url", this@SettingsFragment.getString(R.string.faq_link))
                    putString("title", this@SettingsFragment.getString(R.string.help_faqs))
                }
            }, rowTitle(it))
        }
        tv_my_qr.setOnClickListener { openQr() }
        tv_more.setOnClickListener { openScreen(SettingsMoreFragment(), rowTitle(it)) }
        tv_change_password.setOnClickListener {
            openScreen(ForgotPasswordFragment().apply {
                setTargetFragment(this@SettingsFragment, 1002)
                // The screens take the number without the country code.
                arguments = Bundle().apply {
                    putString("number", this@SettingsFragment.myPrefs.get(MyPrefs.Key.MOBILE).removePrefix("+91"))
                }
            }, rowTitle(it))
        }
        tv_logout.setOnClickListener { logoutConfirm(rowTitle(it)) }
    }

    /** The pin screen's reset ends this login on the server; the phone's session ends with it. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1002 && data?.getBooleanExtra("isLogout", false) == true) clearSession()
    }

    private fun rowTitle(view: View): String = (view as TextView).text.toString()

    private fun openScreen(fragment: Fragment, title: String) {
        homeActivity.setFragment(fragment, title, true, true, v = arrayOf())
    }

    /**
     * Shows the user's referral link (or the app download link) as a QR code.
     */
    private fun openQr() {
        val profile = myPrefs.get(MyPrefs.Key.PROFILE, JsonObject::class.java)
        val link = profile?.jsonString("dynamicReferralLink") ?: ""
        startActivity(
            Intent(requireContext(), ViewQrAct::class.java)
                .putExtra("QRContent", link.ifEmpty { getString(R.string.download_app_link) })
        )
        activity?.overridePendingTransition(R.anim.bottom_in, R.anim.abc_fade_out)
    }

    private fun logoutConfirm(title: String) {
        val confirm = AlertBNDrawerFragment.getInstance("$title?", title)
        confirm.setOnClickListener { logout() }
        confirm.show(childFragmentManager, confirm.tag)
    }

    /**
     * The server is told first, while the token is still set. Whatever it answers, the local
     * session is cleared and the app restarts at splash.
     */
    private fun logout() {
        progress?.visibility = View.VISIBLE
        getApiClass(this).logout(object : OnApiResponseListener<ResponseBody> {
            override fun onResponseComplete(clsGson: ResponseBody, requestCode: Int) {
                clearSession()
            }

            override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                BaseFragment.Log.e("response $errorMessage")
                clearSession()
            }
        }, javaClass)
    }

    private fun clearSession() {
        myPrefs.reset()
        SplashFragment.delay = 0
        progress?.visibility = View.GONE
        val host = activity ?: return
        host.startActivity(Intent(host, SplashActivity::class.java))
        host.finish()
    }
}
