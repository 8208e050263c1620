/*
 * Hosts a payment page in a WebView and turns its end URLs into a success or failure dialog.
 * onCreate reads the start URL, wires the back icon, shows the spinner and configures the WebView
 * before loading, so the client is in place for the first request. Every redirect and every loaded
 * resource passes through handleUrl, which looks for the success or fail path and opens a single
 * status dialog. Back presses ask for confirmation instead of closing.
 */
package com.cyvazo.activities.payments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar

import com.cyvazo.R
import com.cyvazo.base.BaseActivity
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.PaymentResponse
import com.cyvazo.utils.logd
import com.cyvazo.utils.custom_alert.CustomCommonAlertDialog
import com.cyvazo.utils.custom_alert.CustomProgressUtil
import com.cyvazo.utils.custom_alert.PaymentStatusAlertDialog

class PaymentsWebViewAct : BaseActivity() {
    /**
     * Set on the first end URL and never cleared. It blocks further dialogs and makes every later
     * redirect count as handled.
     */
    private var isThankYouShown = false
    /**
     * Stays empty unless the extras carry a WEBVIEW_URL entry.
     */
    private var loadUrl = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_payments_webview)
        initTasks()
        clickListener()
        showProgress()
        setUpWebView()
        loadUrl()
    }

    fun initTasks() {
        intent?.let {
            it.extras?.let {
                loadUrl = it.getString(BundleCode.WEBVIEW_URL, "")
            }
        }
    }

    private fun clickListener() {
        findViewById<ImageView>(R.id.ic_back)?.setOnClickListener { onBackPressed() }
    }

    private fun loadUrl() {
        findViewById<WebView>(R.id.webview).loadUrl(loadUrl)
    }

    private fun setUpWebView() {
        val webSettings: WebSettings = findViewById<WebView>(R.id.webview).settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.builtInZoomControls = true
        findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<WebView>(R.id.webview).webChromeClient = WebChromeClient()
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning true once an end page is seen stops the WebView from loading that URL
                // and every later one.
                return handleUrl(request?.url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Runs after each finished page, including redirect targets, so the spinner is
                // hidden more than once.
                hideProgress()
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)

                // Resource URLs are decoded before matching, so a path like
                // mobikwik-wallet%2Fresponse%2Fsuccess still matches the plain-text check. The
                // return value is ignored here, and only the dialog side effect matters.
                val decodedUrl = Uri.decode(url).toString()
                handleUrl(Uri.parse(decodedUrl))
            }
        }
    }


    private fun setTransactionStatus(status: Int) {
        openPaymentStatusDialog(status)
    }

    /**
     * Returns the flag and not the match, so after the first end page even unrelated URLs report
     * as handled. Success is tested first, so a URL containing both paths counts as success.
     */
    private fun handleUrl(url: Uri?): Boolean {
        logd("URL :  $url")
        // The end page is reported both as a redirect and as a loaded resource: one dialog only.
        url?.toString()?.takeIf { !isThankYouShown }?.let {
            if (it.contains("mobikwik-wallet/response/success")) {
                isThankYouShown = true
                setTransactionStatus(PaymentResponse.SUCCESS)
            } else if (it.contains("mobikwik-wallet/response/fail")) {
                isThankYouShown = true
                setTransactionStatus(PaymentResponse.FAILURE)
            }
        }
        return isThankYouShown
    }

    /**
     * Only the positive action is handled, and it finishes with no result set.
     */
    private fun confirmCancelPayment() {
        CustomProgressUtil.openCommonAlertDialog(this,
            getString(R.string.cancel_payment_title),
            getString(R.string.confirm_cancel_payments),
            getString(R.string.yes),
            getString(R.string.cancel),
            object : CustomCommonAlertDialog.PositiveActionListener {
                override fun onPositiveButtonClick() {
                    finish()
                }
            })
    }

    /**
     * super is not called, so back never closes the screen directly; only confirming the dialog
     * does.
     */
    override fun onBackPressed() {
        confirmCancelPayment()
    }

    private fun showProgress() {
        findViewById<ProgressBar>(R.id.progress)?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
    }

    private fun openPaymentStatusDialog(paymentStatus: Int) {
        // The page is hidden for any status, even one that is neither success nor failure and so
        // opens no dialog.
        findViewById<WebView>(R.id.webview).visibility = View.GONE
        if (paymentStatus == PaymentResponse.SUCCESS) {
            // Opens no dialog while the activity is finishing, for example after a confirmed
            // cancel.
            if (!isFinishing) {
                CustomProgressUtil.openPaymentDialog(
                    this,
                    getString(R.string.payment_success_text),
                    R.drawable.ic_tick_green_rounded,
                    R.color.button_black,
                    object : PaymentStatusAlertDialog.DialogActionListener {
                        override fun onDialogButtonClicked() {
                            // Success returns RESULT_OK with an empty paymentId extra before
                            // finishing.
                            val resultIntent = Intent()
                            resultIntent.putExtra("paymentId", "")
                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                        }
                    })
            }
        } else if (paymentStatus == PaymentResponse.FAILURE) {
            if (!isFinishing) {
                CustomProgressUtil.openPaymentDialog(
                    this,
                    getString(R.string.payment_failed_text),
                    R.drawable.ic_error_round,
                    R.color.button_black,
                    object : PaymentStatusAlertDialog.DialogActionListener {
                        override fun onDialogButtonClicked() {
                            // Failure finishes without setResult, so the caller receives the
                            // default RESULT_CANCELED.
                            finish()
                        }
                    }
                )
            }
        }
    }
}
