/*
 * Runs a bottom sheet where the user picks a payment method for the rupee amount in the fragment
 * arguments, links that method if needed, and pays. On opening, it copies the enabled entries of
 * WALLET_CONTROLLER_LIST into paymentMethodList, which the SelectPaymentMethodAdapter shares. It
 * then starts two background calls: one fetches txnToken and orderId for the PAYTM entry, and the
 * other looks up a saved Simpl zero-click token. Each callback changes flags on the matching list
 * entry and refreshes the adapter, and enableProceedButton enables proceed only while the selected
 * entry is linked. Proceed saves the choice as the default and routes by paymentWalletType to the
 * PAYTM, SIMPL, MOBIKWIK or RAZORPAY flow, whose success or failure is reported to
 * SelectPaymentMethodListener before the sheet dismisses.
 */
package com.cyvazo.activities.dialogfragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.PaymentActivity
import com.cyvazo.activities.payments.PaymentsWebViewAct
import com.cyvazo.adpters.SelectPaymentMethodAdapter
import com.cyvazo.models.request.RequestPaymentsWalletDetails
import com.cyvazo.models.response.ResVerifySubscriptionCoupon
import com.cyvazo.models.response.ResWalletPaymentsModel
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.APICallImpl
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.CustomSnackBar
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.cyvazo.utils.RequestCode
import com.cyvazo.utils.WALLET_CONTROLLER_LIST
import com.cyvazo.utils.convertToPaise
import com.cyvazo.utils.format2Dec
import com.cyvazo.utils.getjsonString
import com.cyvazo.utils.highlightSubStrings
import com.cyvazo.utils.isMobileValid
import com.cyvazo.utils.paiseToRs
import com.cyvazo.utils.jsonBoolean
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.logd
import com.cyvazo.utils.custom_alert.CustomProgressUtil
import com.cyvazo.utils.custom_alert.PaymentStatusAlertDialog
import com.cyvazo.utils.custom_alert.UIUtil
import com.simpl.android.zeroClickSdk.Simpl
import com.simpl.android.zeroClickSdk.SimplPaymentDueListener
import com.simpl.android.zeroClickSdk.SimplUser
import com.simpl.android.zeroClickSdk.SimplZeroClickTokenAuthorization
import com.simpl.android.zeroClickSdk.SimplZeroClickTokenListener
import com.simpl.approvalsdk.SimplUserApprovalListenerV2

import org.json.JSONObject

class SelectPaymentMethodBNDFragment : BottomSheetDialogFragment(), View.OnClickListener,
    SelectPaymentMethodAdapter.SelectPaymentListListeners {
    /**
     * Receives the final result. Every call made here uses request code
     * RequestCode.SELECT_PAYMENT_METHOD. It stays null until setListener runs, and then results
     * are dropped.
     */
    private var paymentMethodSuccessListener: SelectPaymentMethodListener? = null
    /**
     * Built in initTasks from the stored profile mobile number. Both the approval check and the
     * redirection flow need it and do nothing while it is null.
     */
    private var simplUser: SimplUser? = null
    /**
     * The latest zero-click token, from either the server lookup or a fresh link. checkEligibility
     * sends it.
     */
    private var simplToken: String? = ""
    /**
     * The amount as a string, "0" when the arguments carry none. The paise paths parse it with
     * toInt before calling convertToPaise.
     */
    private var paymentAmount: String? = ""
    /**
     * Its type goes into every transaction request, and the RAZORPAY branch of onClick needs it to
     * be non-null.
     */
    private var paymentType: PaymentActivity.PAYMENT? = null
    private lateinit var api: APICall
    private var subscriptionID: String? = null
    private var resVerifySubscriptionCoupon: ResVerifySubscriptionCoupon? = null
    /**
     * Starts from the stored default payment controller and changes on each radio click. Proceed
     * saves it back as the default.
     */
    private var selectedPaymentType: String? = ""
    /**
     * txnToken and orderId come from initiateTransactionAPI. The OTP, balance and PAYTM
     * transaction calls pass them unchanged.
     */
    private var txnToken: String? = ""
    private var orderId: String? = ""
    /**
     * The adapter holds this same list, so a flag set on an entry appears once
     * notifyDataSetChanged runs.
     */
    var paymentMethodList: ArrayList<ResWalletPaymentsModel> = ArrayList()
    private var selectPaymentAdapter: SelectPaymentMethodAdapter? = null
    private var customSnackBar: CustomSnackBar? = null
    private lateinit var myPrefs: MyPrefsImpl


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_select_payment_method, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run in onCreate, before the dialog is built, for the resize style to
        // apply.
        setStyle(STYLE_NORMAL, R.style.ResizeBottomSheetStyle)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // By now onCreateView has returned, so requireView works in the steps below. The snackbar
        // is built first so errorToast can already report failures from the calls that initTasks
        // starts.
        super.onActivityCreated(savedInstanceState)
        initCustomSnackbar()
        initTasks()
        clickListeners()
    }

    private fun initCustomSnackbar() {
        customSnackBar = CustomSnackBar.Companion.Builder(requireContext())
            .setIsFromTop(true)
            .setParentView(requireView().findViewById<CoordinatorLayout>(R.id.cl_snack)).build()
    }

    /**
     * Must be called by the host before showing the sheet. Without it, results are not reported
     * and the RAZORPAY path has no payment type.
     */
    fun setListener(
        paymentMethodSuccessListener: SelectPaymentMethodListener,
        paymentType: PaymentActivity.PAYMENT?
    ) {
        this.paymentMethodSuccessListener = paymentMethodSuccessListener
        this.paymentType = paymentType
    }

    private fun clickListeners() {
        requireView().findViewById<ImageView>(R.id.ic_back)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_proceed_subscription)?.setOnClickListener(this)
    }

    /**
     * Links a Simpl account by asking the SDK for a zero-click token. A user cancel closes the
     * spinner silently, and any other failure is also shown as a snackbar.
     */
    internal fun linkAccountClick() {
        showProgress("SIMPL")
        Simpl.getInstance().generateZeroClickToken(object : SimplZeroClickTokenListener {
            override fun onSuccess(simplZeroClickTokenAuth: SimplZeroClickTokenAuthorization?) {
                logd("simplZeroClickTokenAuth")
                // The SIMPL spinner stays on here. callSaveUpdateAPI shows it again and leaves
                // hiding it to the eligibility and approval path.
                callSaveUpdateAPI(simplZeroClickTokenAuth?.zeroClickToken)
            }

            override fun onFailure(throwable: Throwable?) {
                if (throwable?.message != "user_cancelled") {
                    errorToast(throwable?.message ?: "")
                }
                hideProgress("SIMPL")
                logd("generateToken Error" + throwable?.message)
            }
        })
    }

    /**
     * Stores the new token, then starts two calls that run at the same time: an eligibility check
     * with a zero amount, and a save of the token on the server. Either one can mark the SIMPL
     * entry linked.
     */
    private fun callSaveUpdateAPI(zeroClickToken: String?) {
        showProgress("SIMPL")
        simplToken = zeroClickToken
        checkEligibility()
        api.saveUpdateSimplToken(zeroClickToken, object :
            OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                if (clsGson != null && clsGson.jsonBoolean("isSuccess")) {
                    paymentMethodList.find { it.paymentWalletType == "SIMPL" }?.apply {
                        isPaymentMethodAccountLinked = true
                        // Because the entry is now linked, checkForButtonVisiblity takes its
                        // linked branch: it hides the SIMPL spinner, refreshes the list and
                        // re-evaluates the proceed button.
                        checkForButtonVisiblity()
                    }
                } else {
                    errorToast(getString(R.string.something_went_wrong))
                }
            }

            override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                errorToast(errorMessage ?: "")
                hideProgress("SIMPL")
            }
        }, javaClass)
    }


    /**
     * Enables proceed only when the selected entry is linked. If selectedPaymentType matches no
     * entry, the button keeps its current state.
     */
    private fun enableProceedButton() {
        paymentMethodList.find { it.paymentWalletType == selectedPaymentType }?.apply {
            requireView().findViewById<TextView>(R.id.tv_proceed_subscription)?.isEnabled =
                isPaymentMethodAccountLinked == true
        }
    }

    private fun initTasks() {
        api = APICallImpl()
        myPrefs = MyPrefsImpl(activity as Context)
        // Reads the mobile number from the stored PROFILE JSON and strips the R.string.plush_91
        // prefix before handing it to SimplUser.
        val mobile = myPrefs.get<JsonObject>(MyPrefs.Key.PROFILE, JsonObject::class.java)
            ?.jsonString("mobile")
            ?.removePrefix(getString(R.string.plush_91))
        simplUser = SimplUser(null, mobile)
        selectedPaymentType = myPrefs.get(MyPrefs.Key.DEFAULT_PAYMENT_CONROLLER)

        // With no arguments, paymentMethodList stays empty and the amount keeps its initial empty
        // string.
        arguments?.let { mArgs ->
            paymentAmount = mArgs[BundleCode.AMOUNT]?.let { mArgs[BundleCode.AMOUNT].toString() } ?: "0"
            mArgs.getString(BundleCode.SUBSCRIPTION_ID)?.let { subscriptionID = it }
            mArgs.getSerializable(BundleCode.RES_VERIFY_SUBSCRIPTION)?.let { resVerifySubscriptionCoupon = it as ResVerifySubscriptionCoupon }
            // Only entries with isEnabled true are taken. Each is copied, so the flags this sheet
            // sets land on its own objects and not on the shared list.
            paymentMethodList.addAll(WALLET_CONTROLLER_LIST.filter { it.isEnabled == true}.map { it.copy() })

        }
        // The label is the proceed text plus the formatted amount, and the amount part is then
        // highlighted.
        requireView().findViewById<TextView>(R.id.tv_proceed_subscription)?.text =
            getString(R.string.proceed_to_pay) + " " + getString(R.string.rupees_symbol_value_no_space, this.paymentAmount ?: "")
        requireView().findViewById<TextView>(R.id.tv_proceed_subscription)
            .highlightSubStrings(listOf(getString(R.string.rupees_symbol_value_no_space, this.paymentAmount ?: "")))
        // Defaults are set before the adapter is created, so the first bind already shows the
        // right titles and spinners. The two network calls start only after the adapter is
        // attached, because their callbacks refresh it.
        setPaymentDefaultValues()
        setList()
        getSimplTokenAPI()
        initiateTransactionAPI()
    }

    /**
     * Asks the server to start a PAYTM transaction for the amount. The PAYTM entry becomes
     * linkable only when both txnToken and orderId come back non-empty. It still counts as
     * unlinked until an OTP is verified.
     */
    private fun initiateTransactionAPI() {
        showProgress("PAYTM")
        api.initiatePaytmTransaction(this.paymentAmount ?: "", object : OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                // The sheet can be closed before the calls it starts on opening have answered.
                if (view == null) return
                clsGson?.let {
                    txnToken = it.jsonString("txnToken")
                    orderId = it.jsonString("orderId")
                    if (!txnToken.isNullOrEmpty() && !orderId.isNullOrEmpty()) {
                        paymentMethodList.find { it.paymentWalletType == "PAYTM" }?.apply {
                            isPaymentMethodLinkable = true
                            requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
                        }
                    }
                }
                hideProgress("PAYTM")
            }

            override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                if (view == null) return
                errorToast(errorMessage ?: "")
                hideProgress("PAYTM")

            }
        }, javaClass)
    }

    /**
     * Sets the starting state for each known wallet type, and leaves entries of any other type as
     * they are. RAZORPAY and MOBIKWIK start linked, so proceed is enabled at once when one of them
     * is the stored default. PAYTM and SIMPL start unlinked and show spinners until their first
     * calls answer.
     */
    private fun setPaymentDefaultValues() {
        paymentMethodList.forEach { payment ->
            when (payment.paymentWalletType) {
                "PAYTM" -> {
                    payment.isProgressVisible = true
                    payment.isPaymentMethodAccountLinked = false
                    payment.isPaymentMethodLinkable = false
                    payment.paymentTitle = getString(R.string.paytm_method_title)
                }
                "RAZORPAY" -> {
                    payment.isProgressVisible = false
                    payment.isPaymentMethodLinkable = false
                    payment.isPaymentMethodAccountLinked = true
                    payment.paymentTitle = getString(R.string.upi_cards_net_banking)
                }
                "MOBIKWIK" -> {
                    payment.isPaymentMethodAccountLinked = true
                    payment.isProgressVisible = false
                    payment.isPaymentMethodLinkable = false
                    payment.paymentTitle = getString(R.string.mobikwik_title)
                }
                "SIMPL" -> {
                    payment.isProgressVisible = true
                    payment.isPaymentMethodLinkable = true
                    payment.isPaymentMethodAccountLinked = false
                    payment.paymentTitle = getString(R.string.simpl)
                }
            }
        }
    }

    private fun setList() {
        // The adapter gets the preselected type, so it can mark the stored default row.
        selectPaymentAdapter = SelectPaymentMethodAdapter(context, paymentMethodList, this@SelectPaymentMethodBNDFragment, selectedPaymentType)
        requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter = selectPaymentAdapter
    }

    /**
     * Looks for a zero-click token the server already holds. If one is found, it is stored and an
     * eligibility check runs with a zero amount. Otherwise the flow goes straight to the approval
     * check in checkForButtonVisiblity.
     */
    private fun getSimplTokenAPI() {
        showProgress("SIMPL")
        api.getSimplToken( object : OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                if (view == null) return
                clsGson?.let {
                    if(it.jsonString("userToken").isNotEmpty()) {
                        simplToken = it.jsonString("userToken")
                        checkEligibility()
                    }
                    else
                        checkForButtonVisiblity()
                }
            }

            override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                if (view == null) return
                checkForButtonVisiblity()
            }
        }, javaClass)
    }


    /**
     * Decides what the SIMPL row shows. A linked entry only needs its spinner hidden and the
     * button re-evaluated. An unlinked one keeps its spinner while the SDK asks whether the user
     * is approved for this amount.
     */
    internal fun checkForButtonVisiblity(){
        val simplMethodModel = paymentMethodList.find { it.paymentWalletType == "SIMPL" }
        simplMethodModel?.apply {
            if(this.isPaymentMethodAccountLinked==true)
            {
                hideProgress("SIMPL")
                requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
                enableProceedButton()
                return
            }
            else {
                // This runs before the approval check, so an unlinked SIMPL selection disables
                // proceed right away.
                enableProceedButton()
                showProgress("SIMPL")
                simplUser?.let {
                    Simpl.getInstance()
                        .isUserApproved(it)
                        .addParam("transaction_amount_in_paise", (this@SelectPaymentMethodBNDFragment.paymentAmount?.toInt() ?: 0).convertToPaise().toString())
                        .execute(object : SimplUserApprovalListenerV2 {
                            override fun onSuccess(
                                isApproved: Boolean,
                                buttonText: String?,
                                showSimplIntroduction: Boolean
                            ) {
                                // The approval callback can arrive after the sheet has closed.
                                // isVisible keeps it from touching a view that no longer exists.
                                if (isVisible) {
                                    if (isApproved)
                                        // Approval only sets isAccountPresent. A denial also
                                        // clears the link and puts the no-account text in place of
                                        // any credit description.
                                        this@apply.isAccountPresent = true
                                    else {
                                        this@apply.isAccountPresent = false
                                        this@apply.isPaymentMethodAccountLinked = false
                                        this@apply.paymentDescription = getString(R.string.no_simpl_account_error_text)
                                    }
                                    hideProgress("SIMPL")
                                    requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
                                    logd(isApproved)
                                    buttonText?.let { logd(it) }
                                    logd(showSimplIntroduction)
                                }
                            }
                            override fun onError(throwable: Throwable?) {
                                // As in onSuccess, a dismissed sheet has no view to update.
                                if (isVisible) {
                                    requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
                                    hideProgress("SIMPL")
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * The key picks the indicator. "SIMPL" and "PAYTM" toggle the spinner on that row only. Any
     * other value, the empty default or "RAZORPAY" among them, shows the full-sheet overlay and
     * the click-blocking layer.
     */
    private fun showProgress(paymentType: String="") {
        if(paymentType== "SIMPL") {
            paymentMethodList.find { it.paymentWalletType == "SIMPL" }?.apply {
                isProgressVisible = true
                requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
            }
        }
        else if(paymentType== "PAYTM") {
            paymentMethodList.find { it.paymentWalletType == "PAYTM" }?.apply {
                isProgressVisible = true
                requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
            }
        }
        else {
            requireView().findViewById<RelativeLayout>(R.id.progress_payment)?.visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rl_clickable)?.visibility = View.VISIBLE

        }
        // Cancelability is one flag shared by every kind of progress, so whichever show or hide
        // ran last sets it.
        isCancelable = false
    }

    /**
     * Mirrors showProgress key for key. Any hide makes the sheet cancelable again, even while
     * another row still shows its spinner.
     */
    internal fun hideProgress(paymentType: String="") {
        if(paymentType== "SIMPL") {
            paymentMethodList.find { it.paymentWalletType == "SIMPL" }?.apply {
                isProgressVisible = false
                requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
            }
        }
        else if(paymentType== "PAYTM") {
            paymentMethodList.find { it.paymentWalletType == "PAYTM" }?.apply {
                isProgressVisible = false
                requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
            }
        }
        else {
            requireView().findViewById<RelativeLayout>(R.id.rl_clickable)?.visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.progress_payment)?.visibility = View.GONE
        }
        isCancelable = true

    }

    /**
     * Runs in two modes. Without a click, it checks with a zero amount and only updates the SIMPL
     * row. When proceed is tapped, it sends the amount in paise, drives the payment on from the
     * answer, and uses the full-sheet overlay, because "RAZORPAY" falls into the else branch of
     * showProgress.
     */
    private fun checkEligibility(isPaymentButtonClick: Boolean = false) {
        showProgress(if(isPaymentButtonClick) "RAZORPAY" else "SIMPL")
        api.checkSimplEligibility(
            if (isPaymentButtonClick)
                (this@SelectPaymentMethodBNDFragment.paymentAmount?.toInt() ?: 0).convertToPaise().toString()
            else getString(R.string.zero),
            simplToken, object : OnApiResponseListener<JsonElement> {

                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    if (view == null) return
                    if (clsGson != null) {
                        if(!isPaymentButtonClick)
                        {
                            paymentMethodList.find { it.paymentWalletType == "SIMPL" }?.apply {
                                if (clsGson.jsonBoolean("success")) {
                                    // On success with a data object, the row is linked and shows
                                    // the available credit: the paise value passed through
                                    // paiseToRs and format2Dec, or R.string.zero when that field
                                    // is empty. Success without data leaves the row unchanged.
                                    if (clsGson.asJsonObject.get("data") != null) {
                                        isPaymentMethodAccountLinked = true
                                        paymentDescription = getString(R.string.credit_left_in_wallet_value, clsGson.asJsonObject.get("data").jsonString("available_credit_in_paise").let { if (it.isNotEmpty()) paiseToRs(it.toDouble()).format2Dec() else getString(R.string.zero) })
                                    }
                                }
                                else
                                    if(clsGson.jsonString("error_code") == "zero_click_token_not_found") {
                                        isPaymentMethodAccountLinked = false
                                        paymentDescription = null
                                    }
                                    else {
                                        isPaymentMethodAccountLinked = true
                                        paymentDescription = getString(R.string.credit_left_in_wallet_value, getString(R.string.zero))
                                    }
                            }
                            // The row state has just changed, so the spinner and button are
                            // settled again through the linked or approval branch.
                            checkForButtonVisiblity()
                            return
                        }
                        if (clsGson.jsonBoolean("success"))
                            // Eligible at payment time, so the transaction is created straight
                            // away while the overlay from the top of this method stays up.
                            callTransactionAPI()
                        else {
                            when {
                                // At payment time a missing token clears the payment overlay and
                                // the link and starts linking again through linkAccountClick, so
                                // the user must tap proceed again after linking.
                                clsGson.jsonString("error_code") == "zero_click_token_not_found" -> {
                                    hideProgress()
                                    paymentMethodList.find { it.paymentWalletType == "SIMPL" }?.apply {
                                        isPaymentMethodAccountLinked = false
                                        paymentDescription = null
                                    }
                                    checkForButtonVisiblity()
                                    linkAccountClick()
                                }

                                // Any other failure that carries a redirection URL hands over to
                                // the SDK redirect flow, and the overlay stays up while it runs.
                                clsGson.jsonString("redirection_url").isNotEmpty() -> openRedirectionUrl(clsGson.jsonString("redirection_url"))

                                else -> {
                                    val errorMessage =
                                        when (clsGson.jsonString("error_code")) {
                                            "insufficient_credit" -> getString( R.string.insufficient_credit_error)
                                            "pending_dues" -> getString( R.string.pending_dues)
                                            "unable_to_process" -> getString( R.string.unable_to_process)
                                            else -> clsGson.jsonString("error_code")
                                        }

                                    errorToast(errorMessage)
                                    hideProgress(if(isPaymentButtonClick) "RAZORPAY" else "SIMPL")
                                }
                            }

                        }
                    }

                }

                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                    if (view == null) return
                    errorToast(errorMessage ?: "")
                    hideProgress(if(isPaymentButtonClick) "RAZORPAY" else "SIMPL")
                }
            }, javaClass)
    }


    /**
     * Opens the SDK redirection page for this user. Success shows the overlay again and creates
     * the transaction. Errors clear the overlay.
     */
    internal fun openRedirectionUrl(redirectionUrl: String?) {
        simplUser?.let {
            Simpl.getInstance().openRedirectionURL(requireContext(), redirectionUrl, it).execute(object :
                SimplPaymentDueListener {
                override fun onSuccess(message: String) {
                    logd(message)
                    showProgress()
                    callTransactionAPI()
                }

                override fun onError(throwable: Throwable) {
                    throwable.message?.let { logd(it) }
                    // Cancels and the "No value for errors" message are only logged, not shown.
                    // The overlay shown for the payment-time check is cleared either way.
                    if (throwable.message != "user_cancelled" && throwable.message != "No value for errors")
                        errorToast(throwable.message ?: "")
                    hideProgress()
                }
            })
        }
    }




    /**
     * Creates the transaction with the amount in paise only, because getSimpleTransactionObj is
     * called with true. The overlay is hidden before the result is checked, and a sheet that has
     * closed shows no dialog.
     */
    internal fun callTransactionAPI() {
        api.createNewTransaction(getSimpleTransactionObj(true), object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    hideProgress()
                    if (isVisible) {
                        if (clsGson != null && clsGson.jsonBoolean("isSuccess")) {
                            paymentSuccessDialog()
                        } else {
                            paymentFailedDialog()
                        }
                    }
                }

                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                   hideProgress()
                   errorToast(errorMessage ?: "")
                }
            }, javaClass
        )
    }

    /**
     * Shows the success dialog. Only its button reports RESULT_OK with no data and closes the
     * sheet, so the host learns of success when the user confirms.
     */
    private fun paymentSuccessDialog(){
        CustomProgressUtil.openPaymentDialog(requireContext(), getString( R.string.payment_success_text), R.drawable.ic_tick_green_rounded, R.color.button_black, object : PaymentStatusAlertDialog.DialogActionListener{
            override fun onDialogButtonClicked() {
                paymentMethodSuccessListener?.onActivityResult(RequestCode.SELECT_PAYMENT_METHOD, Activity.RESULT_OK, null)
                dismissAllowingStateLoss()
            }
        })
    }

    /**
     * Fills exactly one of the two amount fields: amountInPaisa when asked for paise, otherwise
     * amount as the raw string. The plan id and the coupon fields are set only when those
     * arguments were given.
     */
    private fun getSimpleTransactionObj( isAmountInPaise:Boolean = false) : RequestPaymentsWalletDetails{
        return RequestPaymentsWalletDetails().apply {
            if(isAmountInPaise)
            {
                // A missing amount gives 0 here. This path parses the stored amount with toInt.
                this.amountInPaisa = (this@SelectPaymentMethodBNDFragment.paymentAmount?.toInt() ?: 0).convertToPaise().toString()
            }
            else
            {
                this.amount = this@SelectPaymentMethodBNDFragment.paymentAmount
            }
            this.paymentType = this@SelectPaymentMethodBNDFragment.paymentType?.type
            this@SelectPaymentMethodBNDFragment.subscriptionID?.let {
                this.planId = it
            }
            this@SelectPaymentMethodBNDFragment.resVerifySubscriptionCoupon?.let {
                this.couponType = it.couponModel?.type
                this.couponCode = it.couponModel?.code
                this.couponValue = it.couponModel?.value
            }
        }
    }

    /**
     * Defaults to the generic failure text, and createPaytmTransactionAPI passes the server
     * RESPMSG instead. The button reports RESULT_CANCELED with an Intent holding errorCode 2 and
     * an empty errorMessage, then closes the sheet.
     */
    private fun paymentFailedDialog(errorMsg: String= getString(R.string.payment_failed_text)) {
        CustomProgressUtil.openPaymentDialog(requireContext(), errorMsg, R.drawable.ic_error_round, R.color.button_black, object : PaymentStatusAlertDialog.DialogActionListener {
                override fun onDialogButtonClicked() {
                    val intent = Intent()
                    intent.putExtra("errorCode", 2)
                    intent.putExtra("errorMessage", "")
                    paymentMethodSuccessListener?.onActivityResult(RequestCode.SELECT_PAYMENT_METHOD,Activity.RESULT_CANCELED,intent)
                    dismissAllowingStateLoss()
                }

            })
    }

    /**
     * Matches the clicked view by looking up each id again and comparing with the when subject.
     */
    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<ImageView>(R.id.ic_back) -> dismissAllowingStateLoss()
            requireView().findViewById<TextView>(R.id.tv_proceed_subscription) -> {
                // The selection is saved as the default before the link check, so even a tap that
                // starts no payment updates the stored default.
                putDefaultMethodAPI(this.selectedPaymentType ?: "")
                val paymentMethodModel=paymentMethodList.find { it.paymentWalletType == selectedPaymentType }
                // An unlinked or unknown selection does nothing more here. enableProceedButton
                // normally keeps the button disabled in that state.
                if(paymentMethodModel != null && paymentMethodModel.isPaymentMethodAccountLinked == true)
                    paymentMethodModel.apply {
                        when(this.paymentWalletType)
                        {
                            "PAYTM" -> createPaytmTransactionAPI()
                            "SIMPL" -> checkEligibility(true)
                            "MOBIKWIK" -> payWithMobikwik()
                            "RAZORPAY" -> {
                                // The overlay shown here is cleared by onActivityResult when a
                                // result reaches this fragment.
                                showProgress()
                                PaymentActivity.start(this@SelectPaymentMethodBNDFragment, "Voltway", this@SelectPaymentMethodBNDFragment.paymentType!!, paymentAmount, subscriptionID, resVerifySubscriptionCoupon)
                            }
                        }
                    }
            }
        }
    }

    /**
     * Asks the server for a payment page link, with the amount sent in rupees. A response without
     * mobikwikUrl opens nothing.
     */
    private fun payWithMobikwik() {
        showProgress()
        api.getMobikwikControllerLink(getSimpleTransactionObj(), object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    clsGson?.let {
                        it.getjsonString("mobikwikUrl")?.let {
                            val intent = Intent(context, PaymentsWebViewAct::class.java)
                            val bundle = Bundle()
                            bundle.putString(BundleCode.WEBVIEW_URL, it)
                            intent.putExtras(bundle)
                            // The Mobikwik page opens under request code RequestCode.WEBVIEW_PAYMENT_ACT with its URL
                            // under key BundleCode.WEBVIEW_URL. The overlay stays up until onActivityResult hides it.
                            this@SelectPaymentMethodBNDFragment.startActivityForResult(intent, RequestCode.WEBVIEW_PAYMENT_ACT)
                        }
                    }
                }

                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                   hideProgress()
                   errorToast(errorMessage ?: "")
                }
            }, javaClass
        )
    }

    /**
     * Saves the chosen method as the default on the server, then stores the walletType the server
     * echoes in prefs. It runs without blocking and ignores errors.
     */
    private fun putDefaultMethodAPI(walletType: String) {
        api.putDefaultWalletController(walletType, object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    clsGson?.let {
                        it.getjsonString("walletType")?.let {
                            myPrefs.set(MyPrefs.Key.DEFAULT_PAYMENT_CONROLLER, it)
                        }
                    }

                }

                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {

                }
            }, javaClass
        )
    }


    /**
     * Every returned result clears the overlay. Only RESULT_OK is forwarded and closes the sheet.
     * Any other result leaves the sheet open, so the user can pick again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        hideProgress()
        if(resultCode== Activity.RESULT_OK){
            // Pass a successful result on to the listener
            paymentMethodSuccessListener?.onActivityResult(RequestCode.SELECT_PAYMENT_METHOD,resultCode,data)
            dismissAllowingStateLoss()
        }
    }

    /**
     * Uses the onActivityResult signature, so a host can pass the sheet result to its own
     * handling. Every request code sent through it here is RequestCode.SELECT_PAYMENT_METHOD.
     */
    interface SelectPaymentMethodListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /**
     * Failures while showing the snackbar are swallowed, so a message raised from a late API
     * callback cannot throw into that callback.
     */
    fun errorToast(msg: String) {
        try {
            customSnackBar?.showSnackbar(msg)
        } catch (e: Exception) {}
    }

    /**
     * Does nothing for a null message, and like errorToast it swallows any failure.
     */
    fun successToast(msg: String?) {
        try {
            msg?.let { customSnackBar?.showSuccessSnack(it) }
        } catch (e: Exception) {
        }
    }

    /**
     * Only the SIMPL row starts an account link from its link action. Links for other rows are
     * ignored here.
     */
    override fun onLinkClick(position: Int, walletModel: ResWalletPaymentsModel) {
        if(walletModel.paymentWalletType== "SIMPL")
            linkAccountClick()
    }

    /**
     * Changes the selection only in memory and in the adapter. It is stored as the default on the
     * next proceed tap.
     */
    override fun onRadioClick(position: Int, walletModel: ResWalletPaymentsModel) {
        UIUtil.hideKeyboard(context, view)
        selectedPaymentType=walletModel.paymentWalletType
        selectPaymentAdapter?.setPaymentMethod(selectedPaymentType ?: "")
        requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
        enableProceedButton()
    }

    /**
     * The OTP must be exactly six characters before any call is made. This flow uses its own
     * R.id.progress overlay and sets cancelability directly, without going through showProgress.
     */
    override fun verifyOtpPaytm(position: Int, walletModel: ResWalletPaymentsModel) {
        if (walletModel.otp?.length != 6) {
            errorToast(getString(R.string.invalid_otp_paytm))
        } else {
           UIUtil.hideKeyboard(context, view)
           requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
           isCancelable = false
           api.verifyPaytmOTP(txnToken, orderId, walletModel.otp, object : OnApiResponseListener<JsonElement> {
                    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                        if (isVisible) {
                            clsGson?.let {
                                val responseObj = JSONObject(it.getjsonString("response") ?: "")
                                val resultInfo = responseObj.getJSONObject("body").getJSONObject("resultInfo")
                                val resultMsg = resultInfo.getPaytmMessage()
                                // resultCode 1 counts as verified here. The overlay stays up
                                // because getBalancePaytmAPI shows it again and hides it when the
                                // balance call finishes.
                                if (resultInfo.getInt("resultCode") == 1) {
                                    getBalancePaytmAPI()
                                    paymentMethodList.find { it.paymentWalletType == "PAYTM" }?.apply {
                                        isPaymentMethodAccountLinked = true
                                        // Marks the PAYTM row linked and asks the adapter to clear
                                        // the OTP field, so proceed can enable once PAYTM is the
                                        // selected method.
                                        selectPaymentAdapter?.setClearEditText(true)
                                        requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
                                    }
                                    enableProceedButton()
                                } else {
                                    errorToast(resultMsg)
                                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                                    isCancelable = true

                                }
                            }
                        }
                    }

                    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                        errorToast(errorMessage ?: "")
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                        isCancelable = true
                    }
                }, javaClass
            )
        }
    }

    /**
     * Fetches the PAYTM wallet balance with the same txnToken and orderId. The response text is
     * parsed as JSON and needs a body object.
     */
    private fun getBalancePaytmAPI() {
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        isCancelable = false
        api.getPaytmBalance(txnToken, orderId, object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    if (isVisible) {
                        clsGson?.let {
                            val responseObj = JSONObject(it.getjsonString("response") ?: "")
                            if (responseObj.has("body")) {
                                val resultInfo = responseObj.getJSONObject("body").getJSONObject("resultInfo")
                                val resultMsg = resultInfo.getPaytmMessage()
                                // In this response resultCode 0 counts as success. The balance
                                // value is shown unformatted, through Double.toString.
                                if (resultInfo.getInt("resultCode") == 0) {
                                    val amount = responseObj.getJSONObject("body").getJSONObject("balanceInfo").getDouble("value")
                                    paymentMethodList.find { it.paymentWalletType == "PAYTM" }?.apply {
                                        paymentDescription = getString(R.string.credit_left_in_wallet_value, amount.toString())
                                        requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
                                    }

                                } else {
                                    errorToast(resultMsg)
                                }
                            } else {
                                // A response without a body is reported as an internal error. The
                                // overlay is still cleared below.
                                errorToast(getString(R.string.internal_error))
                            }
                        }
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                        isCancelable = true
                    }
                }

                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                    errorToast(errorMessage ?: "")
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    isCancelable = true
                }
            }, javaClass
        )
    }

    /**
     * Prefers the server resultMsg. Without one it uses the internal error string, and an empty
     * string once the fragment has no context.
     */
    private fun JSONObject.getPaytmMessage(): String {
        return (if (this.has("resultMsg")) this.getString("resultMsg") else context?.getString(R.string.internal_error))
            ?: ""
    }

    /**
     * Checks the typed mobile number with isMobileValid before sending. resendOtpPaytm skips that
     * check and reuses the number already on the model.
     */
    override fun sendOtpPaytm(position: Int, walletModel: ResWalletPaymentsModel) {
        UIUtil.hideKeyboard(context, view)
        if (isMobileValid(walletModel.mobileNumber ?: ""))
            sendOtpAPI(walletModel)
        else
            errorToast(getString(R.string.invalid_mobile))
    }

    override fun resendOtpPaytm(position: Int, walletModel: ResWalletPaymentsModel) {
        UIUtil.hideKeyboard(context, view)
        sendOtpAPI(walletModel)
    }

    private fun sendOtpAPI(walletModel: ResWalletPaymentsModel) {
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        isCancelable = false
        // The number is sent with the R.string.plush_91 prefix placed in front of the digits the
        // user typed.
        api.sendOTP(txnToken, orderId, getString(R.string.plush_91) + walletModel.mobileNumber, object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    if (isVisible) {
                        clsGson?.let {
                            val responseObj = JSONObject(it.getjsonString("response") ?: "")
                            val resultInfo = responseObj.getJSONObject("body").getJSONObject("resultInfo")
                            val resultMsg = resultInfo.getPaytmMessage()
                            // resultCode 1 means the OTP went out. isOTPSent lets the adapter show
                            // the OTP step, and the edit text is cleared for the code.
                            if (resultInfo.getInt("resultCode") == 1) {
                                successToast(resultMsg)
                                paymentMethodList.find { it.paymentWalletType == "PAYTM" }?.apply {
                                    isOTPSent = true
                                    selectPaymentAdapter?.setClearEditText(true)
                                    requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods)?.adapter?.notifyDataSetChanged()
                                }
                            } else {
                                errorToast(resultMsg)
                            }
                        }
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                        isCancelable = true
                    }

                }

                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                    errorToast(errorMessage ?: "")
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    isCancelable = true
                }
            }, javaClass
        )
    }

    /**
     * Pays from the linked PAYTM wallet with the amount in rupees. Two response shapes are
     * handled: one with a body, where resultInfo resultCode 0 is success, and a flat one checked
     * through RESPCODE and STATUS.
     */
    private fun createPaytmTransactionAPI() {
        showProgress()
        api.createPaytmTransaction(txnToken, orderId, getSimpleTransactionObj(), object : OnApiResponseListener<JsonElement> {

                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                        if (isVisible) {
                            clsGson?.let {
                                val responseObj = JSONObject(it.getjsonString("response") ?: "")
                                if (responseObj.has("body")) {
                                    val resultInfo = responseObj.getJSONObject("body").getJSONObject("resultInfo")
                                    val resultMsg = resultInfo.getPaytmMessage()
                                    if (resultInfo.getInt("resultCode") == 0)
                                    {
                                        paymentSuccessDialog()
                                    }
                                    else
                                        errorToast(resultMsg)
                                } else {
                                    // In the flat response, success needs both RESPCODE 1 and
                                    // STATUS TXN_SUCCESS. Anything else shows the failure dialog
                                    // with the server RESPMSG.
                                    if (responseObj.getInt("RESPCODE") == 1 && responseObj.getString("STATUS") == "TXN_SUCCESS")
                                        paymentSuccessDialog()
                                    else {
                                        val respMessage = responseObj.getString("RESPMSG")
                                        paymentFailedDialog(respMessage)
                                    }
                                }
                            }
                            hideProgress()
                        }
                    }

                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                        errorToast(errorMessage ?: "")
                        hideProgress()
                    }
            }, javaClass
        )
    }

}
