/*
 * Shows payment-method rows in a RecyclerView, one per ResWalletPaymentsModel in paymentTypeList.
 * Rows whose paymentWalletType is exactly "PAYTM" get a layout with a phone-number and OTP entry;
 * every other type shares one wallet layout. Each bind compares the row's type with the
 * adapter-wide selectedPaymentType to check its radio button and, for Paytm, to decide whether the
 * entry area shows. Clicks go back through SelectPaymentListListeners with the position saved in a
 * view tag at bind time and the model at that position. The Paytm text watcher writes typed text
 * into the model, so listeners read the number or OTP from there.
 */
package com.cyvazo.adpters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cyvazo.R
import com.cyvazo.models.response.ResWalletPaymentsModel

import java.util.ArrayList

/**
 * Rows are inflated from context, and the description colour is read through context!!, so context
 * must be non-null whenever rows are shown.
 */
class SelectPaymentMethodAdapter(
    private val context: Context?,
    private var paymentTypeList: ArrayList<ResWalletPaymentsModel>,
    private var selectPaymentListeners: SelectPaymentListListeners,
    private var selectedPaymentType: String? = ""
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Only VIEW_TYPE_PAYTM gets its own layout and holder; SIMPL and WALLET both inflate
     * row_select_payment_methods into a WalletViewHolder.
     */
    private val VIEW_TYPE_SIMPL = 1
    private val VIEW_TYPE_WALLET = 2
    private val VIEW_TYPE_PAYTM = 3
    // When set, the next Paytm row bind empties the phone/OTP field once
    private var clearEditText = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_SIMPL -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.row_select_payment_methods, parent, false)
                WalletViewHolder(view)
            }
            VIEW_TYPE_PAYTM -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.row_paytm_method, parent, false)
                PaytmViewHolder(view)
            }
            else -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.row_select_payment_methods, parent, false)
                WalletViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return paymentTypeList.size
    }


    /**
     * Dispatches by holder class rather than view type, because SIMPL and wallet rows share
     * WalletViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is WalletViewHolder -> {
                holder.bind(position)
            }
            is PaytmViewHolder -> {
               holder.bind(position)
            }
        }
    }

    /**
     * Matches the exact, case-sensitive type string: "PAYTM" gives 3, "SIMPL" gives 1, and "paytm"
     * or "MOBIKWIK" gives 2.
     */
    override fun getItemViewType(position: Int): Int {
        return when (paymentTypeList[position].paymentWalletType) {
            "SIMPL" -> {
                VIEW_TYPE_SIMPL
            }
            "PAYTM" -> {
                VIEW_TYPE_PAYTM
            }
            else -> {
                VIEW_TYPE_WALLET
            }
        }
    }

    /**
     * Only stores the chosen type. Rows already on screen keep their radio and Paytm entry state
     * until they are bound again.
     */
    fun setPaymentMethod(paymentMode: String) {
        selectedPaymentType = paymentMode
    }

    /**
     * Like setPaymentMethod, this takes effect only on a later bind. The flag is shared, so with
     * several Paytm rows only the first one bound afterwards is cleared.
     */
    fun setClearEditText(clearEditText: Boolean) {
        this.clearEditText = clearEditText
    }

    /**
     * One onClick serves three views, told apart by view id; each view keeps its row position in a
     * tag keyed by its own id.
     */
    inner class PaytmViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
        internal var tvPaymentTitle: TextView = itemView.findViewById(R.id.tv_payment_title)
        internal var ll_select_main: LinearLayout = itemView.findViewById(R.id.ll_select_main)
        internal var ll_verify_mobile: LinearLayout = itemView.findViewById(R.id.ll_verify_mobile)
        internal var pg_simpl: ProgressBar = itemView.findViewById(R.id.pg_simpl)
        internal var tv_credit_left: TextView = itemView.findViewById(R.id.tv_credit_left)
        internal var iv_method_logo: AppCompatImageView = itemView.findViewById(R.id.iv_method_logo)
        internal var rb_select_method: AppCompatRadioButton = itemView.findViewById(R.id.rb_select_method)
        internal var phone_number_field: EditText = itemView.findViewById(R.id.phone_number_field)
        internal var tv_proceed_paytm: TextView = itemView.findViewById(R.id.tv_proceed_paytm)
        internal var row_inputlayout_title: TextView = itemView.findViewById(R.id.row_inputlayout_title)
        internal var phone_number_code: TextView = itemView.findViewById(R.id.phone_number_code)
        internal var tv_request_another_otp: TextView = itemView.findViewById(R.id.tv_request_another_otp)
        // The watcher the last bind put on phone_number_field, so the next bind can take it off.
        private var textWatcher: TextWatcher? = null

        internal fun bind(position: Int) {
            val walletModel: ResWalletPaymentsModel = paymentTypeList[position]
            // Runs before the old watcher is removed, so the empty text still reaches the
            // previously bound model, blanking its otp or mobileNumber, and disables the proceed
            // button.
            if (clearEditText) {
                phone_number_field.setText("")
                clearEditText = false
            }
            if (walletModel.paymentTitle != null) tvPaymentTitle.text = walletModel.paymentTitle
            // Paytm rows use isPaymentMethodLinkable alone: true gives alpha 1.0, false or null
            // gives 0.5 and a disabled container. A disabled container delivers no clicks, so
            // onRadioClick is not called for it.
            ll_select_main.alpha = when (walletModel.isPaymentMethodLinkable) {
                true -> 1.0f
                else -> 0.5f
            }
            ll_select_main.isEnabled = walletModel.isPaymentMethodLinkable == true
            // Branch order matters. Visible progress wins over everything, then a linked account
            // shows only its description, and then an unlinked row shows the entry area. The
            // progress branch resets no other view, so the rest keep the recycled holder's last
            // state.
            if (walletModel.isProgressVisible == true) {
                pg_simpl.visibility = View.VISIBLE
            } else if (walletModel.isPaymentMethodAccountLinked == true) {
                ll_verify_mobile.visibility = View.GONE
                pg_simpl.visibility = View.GONE
                if (walletModel.paymentDescription.isNullOrEmpty()) {
                    tv_credit_left.visibility = View.GONE
                } else {
                    tv_credit_left.text = walletModel.paymentDescription
                    tv_credit_left.visibility = View.VISIBLE
                    tv_credit_left.setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.button_enable
                        )
                    )
                }
            } else if (walletModel.isPaymentMethodAccountLinked == false && walletModel.paymentWalletType == selectedPaymentType) {
                // Reached only for an unlinked row whose type equals selectedPaymentType, for
                // example "PAYTM" after setPaymentMethod("PAYTM"). isOTPSent then picks the OTP
                // step or the mobile-number step.
                pg_simpl.visibility = View.GONE
                if (walletModel.isOTPSent == true) {
                    // The enter_otp_paytm format gets one argument: the plush_91 string joined
                    // with mobileNumber, which afterTextChanged stored while the number was typed.
                    row_inputlayout_title.text = context?.getString(R.string.enter_otp_paytm, context?.getString(R.string.plush_91) + walletModel.mobileNumber)
                    phone_number_code.visibility = View.GONE
                    ll_verify_mobile.visibility = View.VISIBLE
                    tv_request_another_otp.visibility = View.VISIBLE
                    tv_proceed_paytm.text = context?.getString(R.string.verify)
                    // The resend link is wired only in the OTP step. It keeps its tag and listener
                    // when later hidden, but a GONE view takes no clicks.
                    tv_request_another_otp.setTag(R.id.tv_request_another_otp, position)
                    tv_request_another_otp.setOnClickListener(this)
                } else {
                    row_inputlayout_title.text = context?.getString(R.string.mobile_number)
                    phone_number_code.visibility = View.VISIBLE
                    ll_verify_mobile.visibility = View.VISIBLE
                    tv_request_another_otp.visibility = View.GONE
                    tv_proceed_paytm.text = context?.getString(R.string.proceed)
                }
            } else {
                // Covers unlinked rows that aren't selected and rows whose
                // isPaymentMethodAccountLinked is null; both hide the entry area.
                pg_simpl.visibility = View.GONE
                ll_verify_mobile.visibility = View.GONE
            }
            // A linked row's field gets no watcher; any other row's gets one for its own model.
            phone_number_field.removeTextChangedListener(textWatcher)
            if (walletModel.isPaymentMethodAccountLinked == true) {
                textWatcher = null
            } else {
                // Captures this bind's walletModel. Text typed after a rebind to another position
                // reaches only the new model because the old watcher was removed above.
                textWatcher = object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        // Proceed/Verify is enabled only while the field has text. Bind doesn't
                        // set it, so it keeps its last state until the text next changes.
                        tv_proceed_paytm.isEnabled = s != null && s.isNotEmpty()

                    }

                    override fun afterTextChanged(s: Editable?) {
                        // isOTPSent is read at each change, not at bind time. The same watcher
                        // therefore fills mobileNumber before the OTP is sent and otp after.
                        if (walletModel.isOTPSent == true) {
                            walletModel.otp = s.toString()
                        } else {
                            walletModel.mobileNumber = s.toString()
                        }
                    }

                }
                phone_number_field.addTextChangedListener(textWatcher)
            }
            iv_method_logo.setImageResource(R.drawable.ic_paytm_logo)
            // Checked only when the exact type string equals selectedPaymentType, so only rows of
            // one wallet type are checked at a time.
            rb_select_method.isChecked = walletModel.paymentWalletType == selectedPaymentType
            // The position is fixed at bind time and onClick looks up the model with it, so the
            // list must not be reordered or shrunk without a rebind.
            ll_select_main.setTag(R.id.ll_select_main, position)
            ll_select_main.setOnClickListener(this)
            tv_proceed_paytm.setTag(R.id.tv_proceed_paytm, position)
            tv_proceed_paytm.setOnClickListener(this)
        }

        /**
         * A null view yields a null id and matches no branch. The casts to Int hold because bind
         * sets each tag before attaching the listener.
         */
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.ll_select_main -> {
                    val index = v.getTag(R.id.ll_select_main) as Int
                    selectPaymentListeners.onRadioClick(index, paymentTypeList[index])
                }
                R.id.tv_proceed_paytm -> {
                    val index = v.getTag(R.id.tv_proceed_paytm) as Int
                    // The same button acts on isOTPSent at click time: false or null sends the
                    // OTP, and true verifies the otp the watcher stored.
                    if (paymentTypeList[index].isOTPSent == true) {
                        selectPaymentListeners.verifyOtpPaytm(index, paymentTypeList[index])
                    } else {
                        selectPaymentListeners.sendOtpPaytm(index, paymentTypeList[index])
                    }
                }
                R.id.tv_request_another_otp -> {
                    val index = v.getTag(R.id.tv_request_another_otp) as Int
                    selectPaymentListeners.resendOtpPaytm(index, paymentTypeList[index])
                }
            }
        }

    }

    /**
     * Used for SIMPL, MOBIKWIK and every other non-Paytm type. Here availability depends on a
     * linked or present account rather than on isPaymentMethodLinkable.
     */
    private inner class WalletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        internal var tvPaymentTitle: TextView = itemView.findViewById(R.id.tv_payment_title)
        internal var ll_select_main: LinearLayout = itemView.findViewById(R.id.ll_select_main)
        internal var pg_simpl: ProgressBar = itemView.findViewById(R.id.pg_simpl)
        internal var tv_link_account: TextView = itemView.findViewById(R.id.tv_link_account)
        internal var tv_credit_left: TextView = itemView.findViewById(R.id.tv_credit_left)
        internal var iv_method_logo: AppCompatImageView = itemView.findViewById(R.id.iv_method_logo)
        internal var rb_select_method: AppCompatRadioButton = itemView.findViewById(R.id.rb_select_method)

        internal fun bind(position: Int) {
            val walletModel: ResWalletPaymentsModel = paymentTypeList[position]

            if (walletModel.paymentTitle != null) tvPaymentTitle.text = walletModel.paymentTitle
            // Example: linked null and isAccountPresent true gives alpha 1.0 and an enabled row;
            // both false or null gives 0.5 and a disabled one.
            ll_select_main.alpha = when {
                walletModel.isPaymentMethodAccountLinked == true || walletModel.isAccountPresent == true -> 1.0f
                else -> 0.5f
            }

            ll_select_main.isEnabled =
                walletModel.isPaymentMethodAccountLinked == true || walletModel.isAccountPresent == true

            // Every branch sets all three status views, so a recycled holder keeps no stale link
            // button or description. The order is progress, then isShowLinkButton, then
            // isShowNoAccount in the error colour, and otherwise the description in button_enable
            // when present.
            if (walletModel.isProgressVisible == true) {
                pg_simpl.visibility = View.VISIBLE
                tv_link_account.visibility = View.GONE
                tv_credit_left.visibility = View.GONE
            } else {
                if (walletModel.isShowLinkButton()) {
                    pg_simpl.visibility = View.GONE
                    tv_link_account.visibility = View.VISIBLE
                    tv_credit_left.visibility = View.GONE
                } else if (walletModel.isShowNoAccount()) {
                    pg_simpl.visibility = View.GONE
                    tv_link_account.visibility = View.GONE
                    tv_credit_left.visibility = View.VISIBLE
                    tv_credit_left.text = walletModel.paymentDescription
                    tv_credit_left.setTextColor(ContextCompat.getColor(context!!, R.color.error))
                } else {
                    pg_simpl.visibility = View.GONE
                    tv_link_account.visibility = View.GONE
                    if (walletModel.paymentDescription.isNullOrEmpty()) {
                        tv_credit_left.visibility = View.GONE
                    } else {
                        tv_credit_left.text = walletModel.paymentDescription
                        tv_credit_left.visibility = View.VISIBLE
                        tv_credit_left.setTextColor(
                            ContextCompat.getColor(
                                context!!,
                                R.color.button_enable
                            )
                        )
                    }
                }
            }

            // "MOBIKWIK" and "SIMPL" have their own logos; any other type gets ic_razorpay.
            iv_method_logo.setImageResource(
                when(walletModel.paymentWalletType) {
                    "MOBIKWIK" -> R.drawable.ic_mobikwik_logo
                    "SIMPL" -> R.drawable.ic_simpl_logo
                    else -> R.drawable.ic_razorpay
                }
            )
            rb_select_method.isChecked = walletModel.paymentWalletType == selectedPaymentType


            // Tags are keyed by each view's own id, matching the keys onClick reads back.
            ll_select_main.setTag(R.id.ll_select_main, position)
            tv_link_account.setTag(R.id.tv_link_account, position)
            ll_select_main.setOnClickListener(this)
            tv_link_account.setOnClickListener(this)
        }

        /**
         * Nothing here updates selectedPaymentType, so the radio moves only after the listener
         * calls setPaymentMethod and the rows are rebound.
         */
        override fun onClick(view: View?) {
            when (view?.id) {
                R.id.ll_select_main -> {
                    val index = view.getTag(R.id.ll_select_main) as Int
                    selectPaymentListeners.onRadioClick(index, paymentTypeList[index])
                }
                R.id.tv_link_account -> {
                    val index = view.getTag(R.id.tv_link_account) as Int
                    selectPaymentListeners.onLinkClick(index, paymentTypeList[index])
                }
            }
        }

    }

    /**
     * Each callback gets the bound position and the model at that position in paymentTypeList. For
     * the Paytm callbacks, the typed mobile number or OTP is read from that model.
     */
    interface SelectPaymentListListeners {
        fun onRadioClick(position: Int, walletModel: ResWalletPaymentsModel)
        fun onLinkClick(position: Int, walletModel: ResWalletPaymentsModel)
        fun sendOtpPaytm(position: Int, walletModel: ResWalletPaymentsModel)
        fun verifyOtpPaytm(position: Int, walletModel: ResWalletPaymentsModel)
        fun resendOtpPaytm(position: Int, walletModel: ResWalletPaymentsModel)
    }
}
