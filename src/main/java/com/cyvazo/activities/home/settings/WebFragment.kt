/*
 * Shows the page named by the "url" argument, first trying a custom tab and also loading it into
 * an embedded WebView. The back arrow and the title appear only when the host is not HomeActivity,
 * and the title text is taken from the "title" argument only under SplashActivity. After a
 * successful custom tab launch, the fragment clicks its own back view to leave. The WebView keeps
 * link navigation inside itself and hides the progress view when a page finishes.
 */
package com.cyvazo.activities.home.settings

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import com.cyvazo.R
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.splash.SplashActivity

class WebFragment : HomeBaseFragment() {


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frg_settings_web, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Inside HomeActivity the back arrow and the title are both hidden; any other host shows
        // both.
        requireView().findViewById<ImageView>(R.id.back).visibility =
                if (activity is HomeActivity) View.GONE
                else View.VISIBLE

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<TextView>(R.id.title).visibility =
                if (activity !is HomeActivity) View.VISIBLE
                else View.GONE

        if (activity is SplashActivity) {
            // get returns a nullable value, and toString turns a missing title into the text
            // "null".
            requireView().findViewById<TextView>(R.id.title).text = arguments?.get("title").toString()

        }

        val webSettings = requireView().findViewById<WebView>(R.id.webview).settings
        // JavaScript is on, and wide viewport with overview mode zooms pages laid out for wide
        // screens so they fit the view.
        webSettings.javaScriptEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true

        // If the custom tab opens, the back click leaves this screen. If no activity can take the
        // URL or it is rejected, the error is only logged and the WebView below shows the page
        // instead. Without a URL nothing is opened.
        if (arguments?.getString("url") != null) try {

            // Open the page in a custom tab and leave this screen
            val customTabsIntent = CustomTabsIntent.Builder().build()
            // activity!! throws if the fragment is not attached at this point.
            customTabsIntent.launchUrl(activity!!, Uri.parse(arguments?.getString("url")))
            // This goes through the click listener set above, which calls activity?.onBackPressed,
            // so that listener must be registered before this line.
            requireView().findViewById<ImageView>(R.id.back).performClick()

        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        }

        requireView().findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true after loadUrl keeps every link inside this WebView instead of
                // handing it to another app.
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Skips hiding the progress view when the page finishes after the fragment has
                // been removed, since requireView() could throw then.
                if (isAdded)
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
            }
        }

        // This load runs whether or not the custom tab opened; with no url argument the WebView
        // stays blank.
        arguments?.getString("url")?.let {
            requireView().findViewById<WebView>(R.id.webview).loadUrl(it)
        }
    }

}
