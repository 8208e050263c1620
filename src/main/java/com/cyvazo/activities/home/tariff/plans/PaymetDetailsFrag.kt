/*
 * The screen shows a payment summary built from the "plan" and "wallet" arguments and opens a
 * payment method sheet for the total. setUpPaymentDetails runs before clickListeners and sets
 * PAYMENT_TYPE and the total text, both of which the pay-now tap reads. A plan of zero shows the
 * wallet top-up row and sets type 101; any other plan shows the plan row and sets type 100. Any
 * result coming back ends the host activity with result code 49.
 */
package com.cyvazo.activities.home.tariff.plans

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cyvazo.R
import com.cyvazo.activities.PaymentActivity
import com.cyvazo.activities.dialogfragment.SelectPaymentMethodBNDFragment
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.SECURITY_DEPOSIT_AMOUNT
import kotlinx.android.synthetic.main.frag_payment_details.*
import kotlin.math.ceil

class PaymetDetailsFrag : HomeBaseFragment, SelectPaymentMethodBNDFragment.SelectPaymentMethodListener {

    // 100: deposit and subscribe, 101: deposit and recharge
    private var PAYMENT_TYPE = 0

    constructor()

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_payment_details, container, false)
    }

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpPaymentDetails()
        clickListeners()
    }

    /**
     * The request and result codes are not checked, so any returning result finishes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val intent = Intent()
        requireActivity().setResult(49, intent)
        requireActivity().finish()

    }

    private fun clickListeners() {
        paynow.setOnClickListener {
            val dialog = SelectPaymentMethodBNDFragment()
            val bundle = Bundle()
            // Reads the amount back from the total text, which setUpPaymentDetails builds as the
            // symbol, one space, then a whole number, so index 1 is that number.
            bundle.putString(BundleCode.AMOUNT, tv_total_amount.text.toString().split(" ")[1])
            bundle.putString(BundleCode.SUBSCRIPTION_ID, arguments?.getString("id"))
            bundle.putInt(BundleCode.PAYMENT_TYPE, PAYMENT_TYPE)
            dialog.arguments = bundle
            if (PAYMENT_TYPE == 100) {
                dialog.setListener(this,PaymentActivity.PAYMENT.deposit_and_subscribe)
            } else if (PAYMENT_TYPE == 101) {
                dialog.setListener(this,PaymentActivity.PAYMENT.deposit_and_recharge)
            } else {
                dialog.setListener(this,PaymentActivity.PAYMENT.security_deposit)
            }
            dialog.show(childFragmentManager, dialog.tag)

        }
        img_back_payment_details.setOnClickListener { activity?.onBackPressed() }
    }

    private fun setUpPaymentDetails() {
        val walletVal = arguments?.getString("wallet")
        val planVal = arguments!!.getDouble("plan")
        // Only an exact 0.0 counts as no plan; a missing "plan" key also reads as 0.0 through
        // getDouble's default.
        if (planVal == 0.0) {
            PAYMENT_TYPE = 101
            tv_plan.visibility = View.GONE
            tv_plan_amount.visibility = View.GONE
        } else {
            PAYMENT_TYPE = 100
            tv_wallet_topup.visibility = View.GONE
            tv_wallet_topup_amount.visibility = View.GONE
        }
        // A null or empty wallet shows the _0_00 string; any other value is shown as given, even
        // if it isn't numeric.
        tv_wallet_topup_amount.text =  if(walletVal.isNullOrEmpty()) getString(R.string._0_00)
         else getString(R.string.rupees_symbol) + " " + walletVal


        // plan price without the 18% GST
        val planWithoutGst = planVal * 100 / 118
        // Worked example: a plan of 590 gives 500 here and a GST row of 590 - 500 = 90.
        tv_plan_amount.text = getString(R.string.amount_with_rupee, planWithoutGst)
        var walletAmount = 0.0
        // A wallet value that doesn't parse, e.g. "abc", counts as 0.0 in all the sums below.
        if (walletVal != null) {
            walletAmount = walletVal.toDoubleOrNull() ?: 0.0
        }
        // The subtotal adds the rows shown, the plan without GST; the GST row brings the total to
        // the full plan price. E.g. wallet 200 and plan 118 give 200 + 299 + 100 = 599 plus 18 GST
        // = 617, in whole rupees as the payment sheet takes them, rounded up so that nothing owed is
        // left out.
        val subTotal = walletAmount + SECURITY_DEPOSIT_AMOUNT + planWithoutGst
        tv_subtotal_amount.text = getString(R.string.amount_with_rupee, subTotal)
        tv_gst_taxes_amount.text = getString(
            R.string.amount_with_rupee,
            ((planVal - (planWithoutGst)))
        )
        // The total uses the full plan price, so it equals the subtotal plus the GST row. For
        // example, a wallet of 10.5 with a plan of 118 gives ceil(10.5 + deposit + 118), rounded
        // up to a whole number.
        tv_total_amount.text = getString(R.string.rupees_symbol) + " " + ceil(walletAmount + SECURITY_DEPOSIT_AMOUNT + planVal).toInt()
    }
}
