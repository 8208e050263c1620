/*
 * Handles wallet top-up: the user enters or builds an amount, and the pay button checks it and
 * hands it to a payment flow. onActivityCreated reads the auto-increment flag from the arguments
 * before setIfNegativeValue runs, so a negative balance can prefill the field with the amount that
 * clears it. Both payment paths report back through onActivityResult. On success it adds the
 * amount to the stored wallet value, forwards the result to the target fragment, leaves this
 * screen and offers to open PlansFragment. The target fragment is notified again with
 * RESULT_CANCELED when this fragment is destroyed.
 */
package com.cyvazo.activities.home.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyvazo.R
import com.cyvazo.activities.PaymentActivity
import com.cyvazo.activities.dialogfragment.SelectPaymentMethodBNDFragment
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.home.tariff.plans.PlansFragment
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.RequestCode
import com.cyvazo.utils.isSelectPaymentDialogVisible
import com.cyvazo.utils.logd
import com.cyvazo.utils.custom_alert.CustomCommonAlertDialog
import com.cyvazo.utils.custom_alert.CustomProgressUtil
import kotlinx.android.synthetic.main.frg_wallet_recharge.*
import kotlin.math.abs
import kotlin.math.ceil

class RechargeFragment : HomeBaseFragment(), View.OnClickListener,
    SelectPaymentMethodBNDFragment.SelectPaymentMethodListener {
    /**
     * Upper limit for both the pay check and incrementAmount; larger sums are clamped or rejected
     * with the same toast.
     */
    var maxAmount = 40000
    /**
     * Amount the first suggestion chip adds: 20 by default, replaced by the rounded-up debt when
     * the stored wallet value is negative.
     */
    var negativeAmount = 20
    var autoIncrement = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frg_wallet_recharge, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getIntentData()
        homeActivity.setDrawerArrowColor(R.color.black)
        setIfNegativeValue()
        amount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                paynow.isEnabled = s!!.isNotEmpty()
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        clickListener()
    }

    private fun getIntentData() {
        // A missing key yields the default true; only a null arguments bundle gives false.
        autoIncrement = arguments?.getBoolean("isAutoIncrement", true) ?: false
    }

    /** When the wallet is negative, suggests the amount needed to clear it. */
    private fun setIfNegativeValue() {

        // Example: a stored wallet of -12.3 gives abs 12.3, then ceil 13, so the chip reads "₹ +
        // 13" and negativeAmount becomes 13.
        if (myPrefs.getFloat(MyPrefs.Key.WALLET) < 0.0f) {
            tv_suggestion_hundred.text =
                "\u20b9 + " + ceil(abs(myPrefs.getFloat(MyPrefs.Key.WALLET).toDouble())).toInt()
            negativeAmount = ceil(abs(myPrefs.getFloat(MyPrefs.Key.WALLET).toDouble())).toInt()
            // With auto-increment on, the field starts at the debt amount, added to whatever it
            // already holds.
            if (autoIncrement) {
                incrementAmount(negativeAmount)
            }
        }
    }

    private fun clickListener() {
        paynow.setOnClickListener {
            // The amount must fall in 1..maxAmount. For example, 0 gets the greater-than-zero
            // toast and 40001 gets the limit toast.
            if (amount.text.toString().toInt() > 0) {
                if (amount.text.toString().toInt() <= maxAmount)
                    openPaymentSelectionDialog()
                else {
                    errorToast(
                        getString(R.string.you_can_add_only_upto_rupees) + " " + maxAmount
                    )
                }
            } else {
                errorToast(getString(R.string.please_enter_an_amount_greater_than_zero))
            }
        }
        tv_suggestion_hundred.setOnClickListener(this)
        tv_suggestion_two_hundred.setOnClickListener(this)
        tv_suggestion_three_hundred.setOnClickListener(this)
    }

    private fun openPaymentSelectionDialog() {
        // When the helper returns true, a payment-method sheet is shown with the trimmed amount
        // and this fragment as its listener. Otherwise PaymentActivity starts directly with the
        // untrimmed text.
        if (isSelectPaymentDialogVisible()) {
            val method = SelectPaymentMethodBNDFragment()
            val bundle = Bundle()
            bundle.putInt(BundleCode.AMOUNT, amount.text.toString().trim().toInt())
            method.arguments = bundle
            method.setListener(this, PaymentActivity.PAYMENT.wallet_recharge)
            method.show(childFragmentManager, method.tag)
        } else {
            PaymentActivity.start(
                this,
                "Cyvazo",
                PaymentActivity.PAYMENT.wallet_recharge,
                amount.text.toString(),
                null
            )
        }
    }

    /**
     * The chips add negativeAmount, 50 and 99 respectively, whatever their view names suggest.
     */
    override fun onClick(v: View?) {
        when (v) {
            tv_suggestion_hundred -> {
                incrementAmount(negativeAmount)
            }
            tv_suggestion_two_hundred -> {
                incrementAmount(50)
            }
            tv_suggestion_three_hundred -> {
                incrementAmount(99)
            }
        }
    }

    /**
     * Adds incrementValue to the current field value, or uses it alone when the field is blank.
     * Example: 39980 plus 50 gives 40030, which exceeds maxAmount, so a toast shows and the field
     * is set to 40000.
     */
    private fun incrementAmount(incrementValue: Int) {
        var amt = incrementValue
        if (amount.text.toString().trim().length > 0) {
            amt = incrementValue + amount.text.toString().trim().toInt()
        }
        if (amt > maxAmount) {
            errorToast(getString(R.string.you_can_add_only_upto_rupees) + " " + maxAmount)
            amt = maxAmount
        }
        amount.setText(amt.toString())
        // Moves the cursor to the end of the text, since setText would otherwise leave it at the
        // start.
        amount.setSelection(amount.text.toString().trim().length)
        paynow.isEnabled = amount.text?.trim()?.isNotEmpty() == true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results from the direct PaymentActivity path and from the method-selection path are
        // handled identically.
        if (requestCode == PaymentActivity.REQUEST_CODE ||
            requestCode == RequestCode.SELECT_PAYMENT_METHOD
        ) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    homeActivity.getWallet()
                    // Updates the stored wallet value locally by adding the entered amount to it.
                    if (!amount?.text.isNullOrEmpty())
                        myPrefs?.set(
                            MyPrefs.Key.WALLET, (myPrefs?.getFloat(MyPrefs.Key.WALLET)!! +
                                    amount?.text.toString().toFloat())
                        )
                    // The target fragment gets RECHARGE_FRAGMENT with the real result code here, and
                    // again with RESULT_CANCELED and null data when this fragment is destroyed.
                    targetFragment?.onActivityResult(RequestCode.RECHARGE_FRAGMENT, resultCode, data)
                    // Taken before going back: a detached fragment has no homeActivity.
                    val home = homeActivity
                    activity?.onBackPressed()
                    // The dialog is opened after the back press, using the home reference captured
                    // above.
                    CustomProgressUtil.openCommonAlertDialog(context!!,
                        getString(R.string.take_plan),
                        "",
                        getString(R.string.btn_yes),
                        getString(R.string.btn_no),
                        object : CustomCommonAlertDialog.PositiveActionListener {
                            // Opens PlansFragment through the captured home, with this fragment
                            // passed as the last argument.
                            override fun onPositiveButtonClick() {
                                home.setFragment(
                                    PlansFragment(), "", false, false,
                                    this@RechargeFragment
                                )
                            }
                        },
                        spannableString = SpannableString(getString(R.string.do_you_want_to))
                    )
                }
                else -> {
                    // The error message, when present, is always logged, whatever the error code.
                    if (data != null && data.extras != null && data.extras!!.getString(
                            "errorMessage"
                        ) != null
                    ) {
                        data.extras!!.getString("errorMessage")?.logd()
                    }
                    data?.extras?.let {
                        val errorMessage = it.getString("errorMessage")
                        // A toast is shown only for a non-empty message whose errorCode is not 0.
                        // A missing errorCode reads as 0 from the Bundle, so it suppresses the
                        // toast.
                        if (errorMessage != null &&
                            errorMessage.isNotEmpty() && !(data
                                ?.extras?.getInt("errorCode") == 0)
                        ) {
                            errorToast(errorMessage)
                        }
                    }
                }
            }

        }
    }

    /**
     * Fires on every destroy, even after a successful payment, so the target cannot treat this
     * RESULT_CANCELED as a failed payment.
     */
    override fun onDestroy() {
        super.onDestroy()
        targetFragment?.onActivityResult(RequestCode.RECHARGE_FRAGMENT, Activity.RESULT_CANCELED, null)
    }
}
