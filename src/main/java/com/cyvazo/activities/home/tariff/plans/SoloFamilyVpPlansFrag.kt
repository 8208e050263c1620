package com.cyvazo.activities.home.tariff.plans

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.PaymentActivity
import com.cyvazo.activities.addmembers.AddMemberAct
import com.cyvazo.activities.dialogfragment.SelectPaymentMethodBNDFragment
import com.cyvazo.activities.dialogfragment.SubscriptionWalletDeductionBNDFragment
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.home.wallet.subscription.SubscriptionListener
import com.cyvazo.adpters.AddMemberAdapter
import com.cyvazo.interfaces.AddMemberListeners
import com.cyvazo.models.ResponseSubscription
import com.cyvazo.models.response.ResVerifySubscriptionCoupon
import com.cyvazo.models.response.subscription.AccountMember
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.DepositButtonTypes
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.RequestCode
import com.cyvazo.utils.convert
import com.cyvazo.utils.getTimeRemainingString
import com.cyvazo.utils.isSelectPaymentDialogVisible
import com.cyvazo.utils.roundOffDecimal

import kotlinx.android.synthetic.main.vp_row_plan_solo_family.*

import okhttp3.ResponseBody

/**
 * One subscription plan page of PlansFragment, with the plan under BundleCode.SUBSCRIPTION_MODEL. Its deposit_button_type
 * decides the action: subscribe (DO_SUBSCRIBE), upgrade while the held plan is about to expire
 * (EXPIREY_UPDATE), or none (SUBSCRIBED, DISABLE). Buying goes through the wallet/coupon sheet,
 * which either pays from the wallet (adjust-wallet call) or sends the rest to the payment sheet or
 * Razorpay; payment results are handed to the parent PlansFragment. A held family plan lists its
 * account's members: the admin adds one through AddMemberAct while the plan has room, and removes one
 * with a tap on its mark.
 */
class SoloFamilyVpPlansFrag : HomeBaseFragment,
    SubscriptionWalletDeductionBNDFragment.OnSubscriptionSelectListener,
    SelectPaymentMethodBNDFragment.SelectPaymentMethodListener, AddMemberListeners {

    // Set by the second constructor. After a recreation the parent PlansFragment stands in.
    private var subscriptionListener: SubscriptionListener? = null
    private var subscription = ResponseSubscription()
    private val members = ArrayList<AccountMember>()

    constructor()
    constructor(subscriptionListener: SubscriptionListener) : this() {
        this.subscriptionListener = subscriptionListener
    }

    private fun listener(): SubscriptionListener? =
        subscriptionListener ?: parentFragment as? SubscriptionListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.vp_row_plan_solo_family, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (arguments?.getSerializable(BundleCode.SUBSCRIPTION_MODEL) as? ResponseSubscription)?.let { subscription = it }
        setPlanData()
        setMembers()
        btn_plan_action.setOnClickListener { openWalletDeduction() }
    }

    private fun planAmount(): Double = subscription.actualAmount ?: subscription.amount

    private fun paymentType(): PaymentActivity.PAYMENT =
        if (subscription.deposit_button_type == DepositButtonTypes.EXPIREY_UPDATE)
            PaymentActivity.PAYMENT.upgrade_subscription
        else PaymentActivity.PAYMENT.subscription

    private fun setPlanData() {
        tv_plan_type.text = getString(if (subscription.groupPlan == true) R.string.plan_family else R.string.plan_solo)
        tv_plan_name.text = subscription.name
        tv_plan_price.text = "\u20b9" + roundOffDecimal(planAmount())
        // The list price is shown struck through only when the plan carries a discount.
        if ((subscription.discount ?: 0) > 0) {
            tv_plan_amount.visibility = View.VISIBLE
            tv_plan_amount.text = "\u20b9" + roundOffDecimal(subscription.amount)
            tv_plan_amount.paintFlags = tv_plan_amount.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            tv_plan_amount.visibility = View.GONE
        }
        // interval is a number of months.
        tv_plan_validity.text = subscription.interval?.toIntOrNull()?.let { getString(R.string.plan_validity_days, it * 30) } ?: ""
        tv_plan_description.text = subscription.description

        // endAt is epoch milliseconds.
        val expireDate = subscription.expireDate?.toLongOrNull()
        if (subscription.deposit_button_type == DepositButtonTypes.SUBSCRIBED && expireDate != null) {
            tv_plan_expiry.visibility = View.VISIBLE
            tv_plan_expiry.text = getTimeRemainingString(expireDate)
        } else {
            tv_plan_expiry.visibility = View.GONE
        }

        when (subscription.deposit_button_type) {
            DepositButtonTypes.SUBSCRIBED -> {
                btn_plan_action.text = getString(R.string.subscribed)
                btn_plan_action.isEnabled = false
            }
            DepositButtonTypes.DO_SUBSCRIBE -> {
                btn_plan_action.text = getString(R.string.subscribe)
                btn_plan_action.isEnabled = true
            }
            DepositButtonTypes.EXPIREY_UPDATE -> {
                btn_plan_action.text = getString(R.string.upgrade)
                btn_plan_action.isEnabled = true
            }
            else -> {
                btn_plan_action.text = getString(R.string.subscribe)
                btn_plan_action.isEnabled = false
            }
        }
    }

    private fun openWalletDeduction() {
        val sheet = SubscriptionWalletDeductionBNDFragment()
        sheet.setListener(
            this,
            myPrefs.getFloat(MyPrefs.Key.WALLET).toString().toDouble(),
            planAmount(),
            subscription
        )
        sheet.show(childFragmentManager, sheet.tag)
    }

    /**
     * The sheet passes the amount still to pay, already rounded up to whole rupees.
     */
    override fun onRazorPayPayment(amount: Double, resVerifySubscription: ResVerifySubscriptionCoupon?) {
        val amountText = amount.toInt().toString()
        if (isSelectPaymentDialogVisible()) {
            val sheet = SelectPaymentMethodBNDFragment()
            sheet.arguments = Bundle().apply {
                putString(BundleCode.AMOUNT, amountText)
                putString(BundleCode.SUBSCRIPTION_ID, subscription.id)
                resVerifySubscription?.let { putSerializable(BundleCode.RES_VERIFY_SUBSCRIPTION, it) }
            }
            sheet.setListener(this, paymentType())
            sheet.show(childFragmentManager, sheet.tag)
        } else {
            PaymentActivity.start(
                this,
                "Cyvazo",
                paymentType(),
                amountText,
                subscription.id,
                resVerifySubscription
            )
        }
    }

    /**
     * The whole plan is paid from the wallet; the server applies the coupon.
     */
    override fun onAdjustWalletAPICall(amount: Double, resVerifySubscription: ResVerifySubscriptionCoupon?) {
        listener()?.showProgress()
        getApiClass(this).adjustAmountSubscription(
            myPrefs.get(MyPrefs.Key.USER_ID),
            amount,
            paymentType().type,
            subscription.id,
            "user",
            if (myPrefs.getBoolean(MyPrefs.Key.IS_SUBSCRIBED_USER)) "SUBSCRIBED" else "STANDARD",
            resVerifySubscription,
            object : OnApiResponseListener<ResponseBody> {
                override fun onResponseComplete(clsGson: ResponseBody, requestCode: Int) {
                    listener()?.hideProgress()
                    // Refreshes the plan pages and the wallet.
                    listener()?.onSubscriptionSuccess()
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    listener()?.hideProgress()
                    errorToast(errorMessage)
                }
            }, javaClass
        )
    }

    private fun setMembers() {
        val account = subscription.accountDetail
        if (subscription.groupPlan != true || account == null) return
        account.members?.let { members.addAll(it) }
        rv_members.visibility = View.VISIBLE
        rv_members.adapter = AddMemberAdapter(context, members, account.memberLimit, this, account.membershipType ?: "")
    }

    override fun addMemberClick(position: Int) {
        startActivityForResult(
            Intent(requireContext(), AddMemberAct::class.java).putExtra(BundleCode.ACCOUNT_ID, subscription.accountDetail?.id),
            RequestCode.ADD_MEMBER
        )
    }

    override fun removeMemberClick(position: Int, member: AccountMember) {
        listener()?.showProgress()
        getApiClass(this).deleteMemberFromAccount(subscription.accountDetail?.id, member.id, memberListener, javaClass)
    }

    private fun getMembers() {
        getApiClass(this).getMemberList(subscription.accountDetail?.id, memberListener, javaClass)
    }

    // DELETE_MEMBER (a member removed) is followed by the list (GET_MEMBER_LIST), which redraws
    // the tiles.
    private val memberListener = object : OnApiResponseListener<JsonElement> {
        override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
            if (requestCode == APICall.DELETE_MEMBER) return getMembers()
            listener()?.hideProgress()
            members.clear()
            clsGson.asJsonArray.forEach { members.add(it.convert(AccountMember::class.java)) }
            rv_members.adapter?.notifyDataSetChanged()
        }

        override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
            listener()?.hideProgress()
            errorToast(errorMessage)
        }
    }

    // ADD_MEMBER: AddMemberAct added a member. PaymentActivity.REQUEST_CODE comes from
    // PaymentActivity and SELECT_PAYMENT_METHOD from the payment sheet; PlansFragment refreshes on
    // either when it is RESULT_OK.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.ADD_MEMBER && resultCode == Activity.RESULT_OK) getMembers()
        parentFragment?.onActivityResult(requestCode, resultCode, data)
    }
}
