/*
 * Runs one payment through the Razorpay checkout and reports the outcome to the caller as an
 * activity result. A caller launches it through one of the start helpers, which pack the name,
 * type, amount, currency and optional plan and coupon into intent extras. onCreate asks the
 * backend to create an order, and the reply supplies the order ID that opens checkout. A checkout
 * success is then sent to the backend for verification. Both API calls come back through
 * onResponseComplete or onResponseError, keyed by request code, and end in a status dialog whose
 * button sets the result and finishes. A checkout error skips the dialog and finishes at once with
 * RESULT_CANCELED and the checkout's code.
 */
package com.cyvazo.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.base.BaseActivity
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.request.ReqCreateOrder
import com.cyvazo.models.request.ReqOrderVerify
import com.cyvazo.models.response.ResVerifySubscriptionCoupon
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.retrofit.WebAPI
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.getjsonString
import com.cyvazo.utils.custom_alert.CustomProgressUtil
import com.cyvazo.utils.custom_alert.PaymentLoaderDialog
import com.cyvazo.utils.custom_alert.PaymentStatusAlertDialog
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener

import org.json.JSONException
import org.json.JSONObject

class PaymentActivity : BaseActivity(), PaymentResultWithDataListener, OnApiResponseListener<JsonElement> {

    /**
     * Amount in whole currency units as passed in the intent; filled by getIntentData and sent in
     * the create-order request.
     */
    var amount: String = ""
    /**
     * Checkout's payment ID, stored on success and returned under PAYMENT_ID when the user presses
     * the success dialog's button.
     */
    var razorpayPaymentID: String = ""
    /**
     * Assigned only in callPaymentVerifyAPI, so every dismiss first checks isInitialized; an error
     * before verification finds it unset.
     */
    lateinit var paymentProgressDialog: PaymentLoaderDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_payment)
        // Default result, so leaving through back or any early finish reports cancelled with no
        // extras.
        setResult(Activity.RESULT_CANCELED)
        // Loads checkout resources ahead of time, while the order request is still in flight.
        Checkout.preload(applicationContext)
        // Must run before the order request, which reads amount.
        getIntentData()
        callCreateOrderAPI()
    }

    private fun getIntentData() {
        // A missing amount extra throws here through the non-null assertion.
        amount = intent.getStringExtra("amount")!!
    }

    private fun callCreateOrderAPI() {
        val profile = myPrefs[MyPrefs.Key.PROFILE, JsonObject::class.java]
        val request = ReqCreateOrder().apply {
            this.amount = this@PaymentActivity.amount
            // The user ID comes from the cached profile JSON stored under MyPrefs.Key.PROFILE.
            this.userId = profile.getjsonString("id")
        }
        // The reply arrives in onResponseComplete under APICall.REQ_CREATE_ORDER, or in
        // onResponseError on failure.
        api?.createPaymentOrder(request, this, javaClass)
    }

    /**
     * Opens the Razorpay checkout for the given order, prefilled with the user's profile.
     */
    private fun openRazorPayPayment(orderID: String) {
        val checkout = Checkout().apply {
            setKeyID(WebAPI.RAZORPAY_LIVE_KEY)
            setImage(R.mipmap.ic_launcher_foreground)
            setFullScreenDisable(true)
        }
        try {
            val profile = myPrefs[MyPrefs.Key.PROFILE, JsonObject::class.java]
            // Read again from the intent; when it is null, options stay null and every put below
            // is skipped.
            val amount: String? = intent.getStringExtra("amount")
            var options: JSONObject? = amount?.let {
                getOptions(
                    intent.getStringExtra("name"), intent.getStringExtra("description"),
                    intent.getStringExtra("currency"), it
                )
            }
            // The same order ID comes back in PaymentData.orderId on success and is sent in the
            // verify request.
            options?.put("order_id", orderID)
            options?.put(
                "prefill",
                getPrefill(
                    profile.getjsonString("firstName") + " " + profile.getjsonString("lastName"),
                    profile.getjsonString("email"), profile.getjsonString(
                        "mobile"
                    )
                )
            )
            // Cast with as?, so a missing or differently typed extra yields null and the notes
            // carry no coupon fields.
            val coupon: ResVerifySubscriptionCoupon? =
                intent?.getSerializableExtra("resSubscriptionCoupon") as? ResVerifySubscriptionCoupon
            options?.put(
                "notes",
                getNotes(
                    userId = profile.getjsonString("id"),
                    intent.getStringExtra("type"),
                    profile.getjsonString("email"),
                    profile.getjsonString("mobile"),
                    intent.getStringExtra("planId"),
                    coupon
                )
            )
            options?.put("theme", JSONObject("{color: '#00D06A'}"))
            // The outcome comes back through this activity's onPaymentSuccess or onPaymentError,
            // since it is the listener.
            checkout.open(this, options)
        } catch (e: Exception) {
            // Any exception while building options or opening checkout shows its message and
            // finishes with the default cancelled result from onCreate.
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
            finish()
        }
    }

    @Throws(JSONException::class)
    fun getOptions(
        name: String?,
        description: String?,
        currency: String?,
        amount: String
    ): JSONObject {
        val option = JSONObject()
        option.put("name", name)
        option.put("description", description)
        option.put("currency", currency)
        // Appends two zeros to the string, so "499" is sent as "49900".
        option.put("amount", "${amount}00") // pass amount in currency subunits
        return option
    }

    @Throws(JSONException::class)
    fun getPrefill(
        name: String?,
        email: String?,
        contact: String?
    ): JSONObject {
        val option = JSONObject()
        option.put("name", name)
        option.put("email", email)
        option.put("contact", contact)
        return option
    }

    @Throws(JSONException::class)
    fun getNotes(
        userId: String?,
        paymentType: String?,
        email: String?,
        contact: String?,
        planId: String?,
        resVerifySubscription: ResVerifySubscriptionCoupon?
    ): JSONObject {
        val description = JSONObject()
        description.put("userId", userId)
        description.put("paymentType", paymentType)
        description.put("email", email)
        description.put("contact", contact)
        description.put("type", "user")
        // planId is left out entirely when null rather than written as a null value.
        planId?.let { description.put("planId", it) }
        // add coupon details if a coupon was applied
        resVerifySubscription?.let {
            // With a coupon object but no couponModel, all three coupon fields are written as
            // empty strings.
            val code = it.couponModel?.code ?: ""
            description.put("couponCode", code)
            val couponType = it.couponModel?.type ?: ""
            description.put("couponType", couponType)
            val couponValue = it.couponModel?.value ?: ""
            description.put("couponValue", couponValue)
        }
        return description
    }

    override fun onPaymentSuccess(razorpayPaymentID: String, paymentData: PaymentData) {
        // Bundles the order ID, payment ID and signature that the backend verifies.
        val request = ReqOrderVerify().apply {
            this.razorpayOrderId = paymentData.orderId
            this.razorpayPaymentId = razorpayPaymentID
            this.razorpaySignature = paymentData.signature
        }
        callPaymentVerifyAPI(request)
        // Kept for the success dialog, which reads it only when its button is pressed.
        this.razorpayPaymentID = razorpayPaymentID
    }

    private fun callPaymentVerifyAPI(request: ReqOrderVerify) {
        // hide progress dialog layout if visible
        findViewById<RelativeLayout?>(R.id.progress)?.visibility = View.GONE
        // open loader until payment status api get response
        paymentProgressDialog =
            CustomProgressUtil.openPaymentLoader(this, null)
        // The reply comes to onResponseComplete under APICall.ORDER_VERIFY, or to onResponseError.
        api.orderPaymentVerify(request, this, javaClass)
    }

    /**
     * A checkout failure returns the checkout's code and response text directly, with no dialog
     * and no backend call.
     */
    override fun onPaymentError(code: Int, response: String, paymentData: PaymentData) {
        val intent = Intent()
        intent.putExtra(ERROR_CODE, code)
        intent.putExtra(ERROR_MESSAGE, response)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
        when (requestCode) {
            APICall.REQ_CREATE_ORDER -> {
                // we will receive order id from API
                val result = clsGson?.asJsonObject
                // If the reply lacks razorpayOrderId, nothing is opened and the activity stays on
                // its layout with only the default result.
                if (result != null && result.has("razorpayOrderId")) {
                    val orderID = result.get("razorpayOrderId").asString
                    if (orderID != null) {
                        openRazorPayPayment(orderID)
                    }
                }
            }
            // Any successful verify response counts as verified; its body is not read.
            APICall.ORDER_VERIFY -> {
                // payment verified
                if (this::paymentProgressDialog.isInitialized) {
                    paymentProgressDialog.dismiss()
                }
                openPaymentStatusDialog(true)
            }
        }
    }

    private fun openPaymentStatusDialog(isSuccess: Boolean, message: String? = "") {
        // No dialog is shown once the activity is finishing, so no result is set from here in that
        // case.
        if (!isFinishing) {
            if (isSuccess) {
                val status = getString(R.string.payment_success_text)
                CustomProgressUtil.openPaymentDialog(
                    this,
                    status,
                    R.drawable.ic_tick_green_rounded,
                    R.color.button_enable,
                    object : PaymentStatusAlertDialog.DialogActionListener {
                        override fun onDialogButtonClicked() {
                            val intent = Intent()
                            intent.putExtra(PAYMENT_ID, razorpayPaymentID)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                )
            } else {
                val status = getString(R.string.payment_failed_text)
                CustomProgressUtil.openPaymentDialog(
                    this, status, R.drawable.ic_error_round,
                    R.color.button_black,
                    object : PaymentStatusAlertDialog.DialogActionListener {
                        override fun onDialogButtonClicked() {
                            val intent = Intent()
                            // Failure result carries the fixed code 2 and the API error message.
                            intent.putExtra(ERROR_CODE, 2)
                            intent.putExtra(ERROR_MESSAGE, message)
                            setResult(RESULT_CANCELED, intent)
                            finish()
                        }
                    }
                )
            }
        }

    }

    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
        // Errors from either request end here, so a failed order creation also shows the failure
        // dialog.
        BaseFragment.Log.e(errorMessage)
        // A failed verify closes its loader, as a verified payment does.
        if (this::paymentProgressDialog.isInitialized) {
            paymentProgressDialog.dismiss()
        }
        openPaymentStatusDialog(false, errorMessage)
    }

    /**
     * type goes into the "type" extra and the paymentType note; desc becomes the checkout
     * description.
     */
    enum class PAYMENT(var type: String, var desc: String) {
        subscription("subscription", "Subscription"),
        wallet_recharge("wallet_recharge", "Wallet Recharge"),
        security_deposit("security_deposit", "Security Deposit"),
        upgrade_subscription("upgrade_subscription", "Upgrade Subscription"),
        deposit_and_recharge("101", "Deposit And Recharge"),
        deposit_and_subscribe("100", "Deposit and Subscribe")
    }

    companion object {

        /**
         * Result extra keys the caller reads in onActivityResult.
         */
        const val PAYMENT_ID = "paymentId"
        const val ERROR_CODE = "errorCode"
        const val ERROR_MESSAGE = "errorMessage"
        /**
         * Request code both start helpers pass to startActivityForResult.
         */
        const val REQUEST_CODE = 100
        private val TAG = PaymentActivity::class.java.simpleName

        fun start(
            frg: Fragment,
            name: String?,
            paymentType: PAYMENT,
            amount: String?,
            planId: String?,
            resVerifySubscription: ResVerifySubscriptionCoupon? = null
        ) {
            // Fragment variant; the result is delivered to the fragment's onActivityResult.
            val intent = Intent(frg.activity, PaymentActivity::class.java)
            intent.putExtra("name", name)
            intent.putExtra("description", paymentType.desc)
            intent.putExtra("type", paymentType.type)
            // Currency is fixed to INR for every launch.
            intent.putExtra("currency", "INR")
            intent.putExtra("amount", amount)
            intent.putExtra("planId", planId)
            // The coupon extra is put only when present and is read back with
            // getSerializableExtra.
            resVerifySubscription?.let {
                intent.putExtra(
                    "resSubscriptionCoupon",
                    resVerifySubscription
                )
            }
            frg.startActivityForResult(intent, REQUEST_CODE)
        }

        /**
         * Start the Razorpay payment activity
         *
         * @param act   // activity
         * @param name  //
         */
        fun start(
            act: Activity,
            name: String?,
            type: PAYMENT,
            amount: String?,
            planId: String?,
            resVerifySubscription: ResVerifySubscriptionCoupon? = null
        ) {
            // Builds the same extras as the Fragment variant; the result goes to act's
            // onActivityResult.
            val intent = Intent(act, PaymentActivity::class.java)
            intent.putExtra("name", name)
            intent.putExtra("description", type.desc)
            intent.putExtra("type", type.type)
            intent.putExtra("currency", "INR")
            intent.putExtra("amount", amount)
            intent.putExtra("planId", planId)
            resVerifySubscription?.let {
                intent.putExtra(
                    "resSubscriptionCoupon",
                    resVerifySubscription
                )
            }
            act.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}
