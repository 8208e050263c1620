/*
 * Builds the settings "more" screen, where each row opens something outside this screen: web pages
 * through the inherited startWeb with a link and a title string, an email chooser for support, a
 * share sheet and the store listing. onCreateView inflates the layout, and onActivityCreated wires
 * the listeners once requireView() can return it. share and rate both build the same store URL
 * from the host activity's package name.
 */
package com.cyvazo.activities.home.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.view.TextListLayout

class SettingsMoreFragment : HomeBaseFragment() {


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frg_settings_more, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The version label comes from a literal, not from the package info.
        requireView().findViewById<TextView>(R.id.version).text = "v1.0.22"

        requireView().findViewById<TextListLayout>(R.id.ll_aboutus).setOnClickListener {
            startWeb(getString(R.string.about_us_link), getString(R.string.about_us))
        }

        requireView().findViewById<TextListLayout>(R.id.ll_contactus).setOnClickListener {

            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email
            // addresses; the subject and body extras are empty strings.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:" + getString(R.string.support_email))
            intent.putExtra(Intent.EXTRA_SUBJECT, "")
            intent.putExtra(Intent.EXTRA_TEXT, "")
            startActivity(Intent.createChooser(intent,
                    getString(R.string.choose_an_email_client_colon)))

        }

        // The FAQ, terms and privacy rows differ only in the link and title strings they pass to
        // startWeb.
        requireView().findViewById<TextListLayout>(R.id.ll_faq).setOnClickListener {
            startWeb(getString(R.string.faq_link), getString(R.string.help_faqs))

        }

        requireView().findViewById<TextListLayout>(R.id.ll_terms).setOnClickListener {
            startWeb(getString(R.string.terms_condition_link),
                    getString(R.string.terms_and_conditions_word_capital))

        }

        requireView().findViewById<TextListLayout>(R.id.ll_privacy).setOnClickListener {
            startWeb(getString(R.string.privacy_policy_link), getString(R.string.privacy_policy_word_capital))

        }

        requireView().findViewById<TextListLayout>(R.id.ll_share).setOnClickListener {
            share()
        }

        requireView().findViewById<TextListLayout>(R.id.ll_rate).setOnClickListener {
            rate()
        }

    }

    /**
     * The shared text is the app name followed by the store URL for this package; the chooser
     * lists the apps that accept text/plain.
     */
    private fun share() {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) +
                            " App url: https://play.google.com/store/apps/details?id=" +
                    activity?.packageName)
            type = "text/plain"
        }

        startActivity(Intent.createChooser(sendIntent, getString(R.string.refer_to)))
    }

    /**
     * The store URL is opened with ACTION_VIEW and no chooser, so the app that handles that https
     * link starts; if none can, startActivity throws ActivityNotFoundException.
     */
    private fun rate() {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity?.packageName}"))
        startActivity(browserIntent)
    }
}
