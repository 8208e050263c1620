/*
 * Shows the user's referral code on a settings screen and lets them share an invite message.
 * onActivityCreated runs initTask once, which reads the stored profile into three fields. It then
 * sets the invite button to call share, which builds a plain-text message from those same fields.
 * share relies on initTask having run first; otherwise the message holds empty strings.
 */
package com.cyvazo.activities.home.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.getUserFullName
import com.cyvazo.utils.getjsonString
import kotlinx.android.synthetic.main.frg_more_refer.*

class ReferFragment : HomeBaseFragment() {

    // Filled from the stored profile by initTask and read by share; each stays empty when no
    // profile is stored or a key is absent.
    private var referralCode: String = ""
    var dynamicReferralUrl: String = ""
    var friendName:String=""


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
        = inflater.inflate(R.layout.frg_more_refer, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getHomeActivity().setDrawerArrowColor(R.color.white)
        initTask()
        invite.setOnClickListener {
            share()
        }
    }

    private fun initTask() {
        // The raw string check skips parsing when nothing is stored; parsing can still yield null,
        // hence the second check.
        if (!myPrefs.get(MyPrefs.Key.PROFILE).isNullOrEmpty()) {
            val profile = myPrefs.get(MyPrefs.Key.PROFILE, JsonObject::class.java)
            if (profile != null) {
                getjsonString(profile, "referralCode")?.let {
                    referralCode = it
                }

                // Fall back to the generic app download link when no personal link is set
                getjsonString(profile, "dynamicReferralLink")?.let {
                    // A missing key reads as the empty string, so the fallback applies to it too.
                    dynamicReferralUrl = if (it.isNotEmpty()) it else getString(R.string.download_app_link)
                }
                friendName = getUserFullName(profile)
            }
        }
        // Set even when no profile exists, so the code view then shows an empty string.
        code.text = referralCode
        tv_description_1.text = getString(if (myPrefs.getBoolean(MyPrefs.Key.IS_SUBSCRIBED_USER)) R.string.description_text_1_subscribed_user else R.string.refer_description_standard_user_1)

    }

    private fun share() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // Arguments go in the order name, link, code, so the placeholders in refer_message must
        // follow that order.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.refer_message,friendName, dynamicReferralUrl, referralCode))
        sendIntent.type = "text/plain"
        // Wrapping the intent in a chooser makes the system ask which app to share with each time.
        startActivity(Intent.createChooser(sendIntent,  getString(R.string.refer_to)))
    }


}
