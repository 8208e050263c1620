/*
 * Shows a web page inside a WebView with a title bar and a back icon. onCreate reads the URL and
 * title from intent extras, wires the back icon, shows the progress bar, configures the WebView,
 * and then starts loading. The order matters: the WebViewClient is set before loadUrl, and its
 * onPageFinished is the only thing that hides the progress bar.
 */
package com.cyvazo.activities.web

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.cyvazo.R
import com.cyvazo.base.BaseActivity
import com.cyvazo.utils.BundleCode

class LinksWebViewAct : BaseActivity() {

    private var loadUrl = ""
    private var title = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_payments_webview)

        initTasks()

        clickListener()

        // The bar stays visible from here until the attached WebViewClient reports that the page
        // has finished.
        showProgress()
        setUpWebView()
        loadUrl()
    }

    fun initTasks() {
        // extra keys for the page URL and the screen title
        intent?.extras?.apply {
            // A missing key leaves an empty string. With no extras at all, both fields keep their
            // initial empty values.
            loadUrl = getString(BundleCode.WEBVIEW_URL, "")
            title = getString(BundleCode.WEBVIEW_TITLE, "")
        }

        findViewById<TextView>(R.id.tv_title).text = title
    }

    private fun clickListener() {
        findViewById<ImageView>(R.id.ic_back)?.setOnClickListener {
            onBackPressed()
        }

    }

    private fun loadUrl() {
        findViewById<WebView>(R.id.webview).loadUrl(loadUrl)
    }

    private fun setUpWebView() {
        val webSetting = findViewById<WebView>(R.id.webview).settings

        // DOM storage is turned on alongside JavaScript, so that pages which use localStorage can
        // run.
        webSetting.javaScriptEnabled = true
        webSetting.domStorageEnabled = true
        webSetting.builtInZoomControls = true
        findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<WebView>(R.id.webview).webChromeClient = WebChromeClient()
        // A wide viewport plus overview mode lays the page out at its own viewport width and then
        // zooms out to fit the screen.
        webSetting.useWideViewPort = true
        webSetting.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                hideProgress()
            }
        }

    }

    private fun showProgress() {
        findViewById<ProgressBar>(R.id.progress)?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
    }
}
