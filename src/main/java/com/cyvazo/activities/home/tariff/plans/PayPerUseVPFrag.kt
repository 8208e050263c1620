/*
 * The fragment shows pay-per-use rates from the cached tariff and starts a power bank rental when
 * the pay button is tapped. A tap first checks prefs. A required deposit of zero opens an alert
 * leading to the deposit activity, and a negative wallet opens one leading to RechargeFragment.
 * Otherwise camera permission is requested and the scanner sheet opens. A scanned or manually
 * entered id arrives in onScan, which validates it, calls rentPowerbank, stores the returned start
 * time and id, and opens a non-cancelable dialog. Returning RESULT_OK from the deposit activity
 * reruns the same checks.
 */
package com.cyvazo.activities.home.tariff.plans

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment

import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.GetPowerBankDialogFragment
import com.cyvazo.activities.dialogfragment.ScanManuallyDialogFragment
import com.cyvazo.activities.dialogfragment.ScannerBNDrawerFragment
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.home.wallet.RechargeFragment
import com.cyvazo.activities.home.wallet.securitydeposit.CyvazoGoodiesServiceAct
import com.cyvazo.activities.home.wallet.subscription.SubscriptionListener
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.ResponseTariff
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs.Key
import com.cyvazo.utils.MyPrefs.Key.IS_DEPOSIT_REQUIRED
import com.cyvazo.utils.MyPrefs.Key.RENTPOWERBANKID
import com.cyvazo.utils.MyPrefs.Key.RENTSTARTTIME
import com.cyvazo.utils.MyPrefs.Key.SECURITYDEPOSIT
import com.cyvazo.utils.MyPrefs.Key.TARIFF
import com.cyvazo.utils.MyPrefs.Key.USER_ID
import com.cyvazo.utils.MyPrefs.Key.WALLET
import com.cyvazo.utils.RequestCode
import com.cyvazo.utils.getDepositTextList
import com.cyvazo.utils.getCyvazoBoxIDFromString
import com.cyvazo.utils.isCyvazoBox
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.custom_alert.CustomCommonAlertDialog
import com.cyvazo.utils.custom_alert.CustomProgressUtil
import com.quarivio.utillib.UtilLib
import com.quarivio.utillib.permissionutils.PermissionResponse
import kotlinx.android.synthetic.main.vp_row_plan_pay_per_use.*

class PayPerUseVPFrag : HomeBaseFragment, ScannerBNDrawerFragment.OnScanListener,
    GetPowerBankDialogFragment.OnDismissListener {
    // Set by the second constructor. After a recreation the parent PlansFragment stands in.
    private var subscriptionListener: SubscriptionListener? = null

    // No-argument constructor so the framework can recreate the fragment.
    constructor()
    constructor(subscriptionListener: SubscriptionListener) : this() {
        this.subscriptionListener = subscriptionListener
    }

    // Prefers the listener given to the constructor, then the parent fragment if it implements
    // SubscriptionListener, and otherwise null, so every call through ?. does nothing when neither
    // exists.
    private fun listener(): SubscriptionListener? =
        subscriptionListener ?: parentFragment as? SubscriptionListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.vp_row_plan_pay_per_use, container, false)

    // Runs after the view is inflated, which the synthetic tv_paynow and the requireView() lookups
    // both need.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        clickListeners()

        // get Security Deposit Data
        updateSecurityDepositData()
        // Fills up_to_hour with 1 and "hour"; the tariff loop in updateSecurityDepositData never
        // changes this label.
        requireView().findViewById<TextView>(R.id.tvUpto)!!
            .text = getString(R.string.up_to_hour, 1, "hour")

    }

    private fun clickListeners() {
        tv_paynow?.setOnClickListener { verifyAndOpenScanner() }
    }

    // The checks run in a fixed order, deposit before wallet, so a user lacking both sees only the
    // deposit alert.
    private fun verifyAndOpenScanner() {


        val isDepositRequired = myPrefs?.getBoolean(IS_DEPOSIT_REQUIRED) ?: true
        if (isDepositRequired) {
            val securityDeposit = myPrefs?.getInt(SECURITYDEPOSIT)!!
            // Only an exact zero blocks here; any other stored deposit value passes on to the
            // wallet check.
            if (securityDeposit==0) {
                balanceAlert(SECURITYDEPOSIT)
                return
            }
        }
        val wallet = myPrefs?.getFloat(WALLET)!!
        // A zero balance still passes; only a negative one, e.g. -5.0, opens the recharge alert.
        if (wallet < 0) {
            balanceAlert(WALLET)
            return
        }
        openScannerDialog()
    }

    // Public so it can be called again to refresh the rates. With no stored tariff the layout
    // texts stay as inflated. Units are compared ignoring case: "Hour" fills the hourly view, and
    // "day" writes the same price into both the 24-hour and day views. Other units are skipped,
    // and a later rate with the same unit overwrites an earlier one.
    fun updateSecurityDepositData() {
        val tariff = myPrefs?.get(TARIFF, ResponseTariff::class.java)
        tariff?.let {
            getDepositTextList(context!!, it)
            tariff.baseRates?.forEach { baseRate ->
                if (baseRate.unit.equals("hour", true)) {
                    requireView().findViewById<TextView>(R.id.tv_amount_upto_hour).text =
                        baseRate.price.toString()
                } else if (baseRate.unit.equals("day", true)) {
                    requireView().findViewById<TextView>(R.id.tv_amount_upto_24_hour).text =
                        baseRate.price.toString()
                    requireView().findViewById<TextView>(R.id.tv_amount_upto_day).text =
                        baseRate.price.toString()
                }
            }
        }

    }

    // Only CYVAZO_SERVICES_SCANNER is handled, so coming back from the recharge screen
    // (RECHARGE_FRAGMENT) does not reopen the scanner.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // returning from the security deposit screen
        if (RequestCode.CYVAZO_SERVICES_SCANNER == requestCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    verifyAndOpenScanner()
                }
                else -> {
                }
            }
        }
    }

    // Only an all-granted response shows the scanner; a denial ends the flow silently.
    // showAllowingStateLoss lets the sheet open even if the callback arrives after the state is
    // saved.
    private fun openScannerDialog() {
        UtilLib.getPermission(activity, arrayOf(Manifest.permission.CAMERA))
            .enqueue { response: PermissionResponse ->
                if (response.isAllGranted) {
                    val scannerDialog = ScannerBNDrawerFragment()
                    scannerDialog.setScanListener(this)
                    // The coupon field is offered only when the user is not flagged as subscribed.
                    scannerDialog.isApplyCouponVisible = myPrefs.getBoolean(Key.IS_SUBSCRIBED_USER).not()
                    scannerDialog.showAllowingStateLoss(childFragmentManager, "")
                }
            }
    }

    // The scanner reports an error here. A manual entry dialog opens with the scanner's coupon
    // code carried over, and with this fragment as its scan listener so a typed id also reaches
    // onScan.
    override fun onError(couponCode: String) {
        val dialogFragment = ScanManuallyDialogFragment()
        dialogFragment.couponCode = couponCode
        dialogFragment.setScanListener(this)
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogActivityTheme)
        val ft = fragmentManager?.beginTransaction()
        dialogFragment.show(ft!!, "dialog")
    }

    // An empty id means nothing was scanned and only clears progress. "INVALID" is what the parser
    // returns for an unreadable code, and the id must also pass isCyvazoBox before the API is
    // called.
    override fun onScan(cyvazoBoxId: String, couponCode: String) {
        // Parsing is done only for non-empty input, so an empty scan never reaches
        // getCyvazoBoxIDFromString.
        var id: String = ""
        if (cyvazoBoxId.isNotEmpty()) {
            id = getCyvazoBoxIDFromString(cyvazoBoxId)
        }

        if (cyvazoBoxId.isEmpty()) {
            listener()?.hideProgress()
        } else if (id == "INVALID" || !isCyvazoBox(id)) {
            errorToast(getString(R.string.invalid_cyvazo_box_message))
        } else {
            // The request sends the stored user id, the parsed box id and the coupon code,
            // together with this fragment's class.
            getApiClass(this)
                .rentPowerbank(
                    myPrefs?.get(USER_ID),
                    id,
                    couponCode,
                    object : OnApiResponseListener<JsonElement> {
                        override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                            BaseFragment.Log.d("response $clsGson")
                            listener()?.hideProgress()
                            // Both values are saved before the dialog opens, so they are in prefs
                            // by the time it shows.
                            myPrefs?.set(RENTSTARTTIME, clsGson?.jsonString("startTime"))
                            myPrefs?.set(RENTPOWERBANKID, clsGson?.jsonString("id"))
                            openGetPowerBankFromBoxDialog()
                        }

                        // A 404 shows the invalid box message; any other code shows the server's
                        // message. Progress is hidden on both paths.
                        override fun onResponseError(
                            errorMessage: String?,
                            requestCode: Int,
                            responseCode: Int
                        ) {
                            // 404: no Cyvazo box with this id
                            errorToast(
                                if (responseCode == 404)
                                    getString(R.string.invalid_cyvazo_box_message)
                                else errorMessage!!
                            )
                            listener()?.hideProgress()
                            if (errorMessage.equals(
                                    getString(R.string.security_deposit_not_paid)
                                )
                            ) {
                            }
                        }
                    }, this::class.java
                )
        }
    }

    // Not cancelable, so a back press or an outside touch won't close it; its dismissal comes back
    // through onDismiss.
    private fun openGetPowerBankFromBoxDialog() {
        val dialogFragment = GetPowerBankDialogFragment()
        dialogFragment.setStyle(
            DialogFragment.STYLE_NORMAL,
            R.style.CustomDialogActivityTheme
        )
        dialogFragment.setDismissListener(this)
        dialogFragment.isCancelable = false
        val ft = fragmentManager?.beginTransaction()
        dialogFragment.show(ft!!, getString(R.string.dialog))
    }

    // isSessionStarted is not read; both outcomes just hide progress.
    override fun onDismiss(isSessionStarted: Boolean) {
        listener()?.hideProgress()
    }

    // WALLET selects the low-balance texts and a Recharge button that opens RechargeFragment
    // through homeActivity. Any other key, e.g. SECURITYDEPOSIT from verifyAndOpenScanner, selects
    // the deposit texts and a Pay button that starts the deposit activity.
    private fun balanceAlert(key: Key) {
        val title = if (WALLET == key) R.string.low_balance else R.string.security_deposit_required
        val info =
            if (WALLET == key) R.string.please_recharge_your_wallet_first else R.string.pay_deposit_dialog_info_text
        val positiveButtonTitle = if (WALLET == key) R.string.recharge else R.string.pay
        if (key == WALLET) {
            CustomProgressUtil.openCommonAlertDialog(
                context!!,
                getString(title),
                getString(info),
                getString(positiveButtonTitle),
                getString(R.string.cancel),
                object : CustomCommonAlertDialog.PositiveActionListener {
                    override fun onPositiveButtonClick() {
                        val fragment = RechargeFragment()
                        // request code for the wallet recharge screen
                        fragment.setTargetFragment(this@PayPerUseVPFrag, RequestCode.RECHARGE_FRAGMENT)
                        homeActivity.setFragment(
                            fragment,
                            getString(R.string.recharge_wallet), true, true
                        )
                    }
                }
            )
        } else {
            CustomProgressUtil.openCommonAlertDialog(
                context!!,
                getString(title),
                getString(info),
                getString(positiveButtonTitle),
                getString(R.string.cancel),
                object : CustomCommonAlertDialog.PositiveActionListener {
                    override fun onPositiveButtonClick() {
                        val intent = Intent(
                            activity,
                            CyvazoGoodiesServiceAct::class.java
                        )
                        // Must match the code checked in onActivityResult, or paying the deposit
                        // won't resume the scan flow.
                        startActivityForResult(intent, RequestCode.CYVAZO_SERVICES_SCANNER)
                    }
                }
            )
        }

    }

}
