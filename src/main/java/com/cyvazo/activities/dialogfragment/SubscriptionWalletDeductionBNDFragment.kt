/*
 * Shows a bottom sheet that splits a subscription price between the wallet and an external
 * payment, and lets the user apply a coupon first. The host must call setListener before the sheet
 * is shown, because the listener is a lateinit field and the amounts start at zero. On start the
 * sheet reads the last known location and turns it into a city and postal code. Those are sent
 * with the typed code to the coupon check through APICallImpl, with this sheet as the response
 * listener. A valid coupon sets discountedAmount, which both proceedCalculationText and the
 * proceed tap read to pick the amount shown and the callback fired.
 */
package com.cyvazo.activities.dialogfragment

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.models.ResponseSubscription
import com.cyvazo.models.response.ResVerifySubscriptionCoupon
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.APICallImpl
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.KeyboardVisibilityEvent
import com.cyvazo.utils.Spannable
import com.cyvazo.utils.convert
import com.cyvazo.utils.highlightSubStrings
import com.cyvazo.utils.hideKeyboard
import com.cyvazo.utils.logd
import com.cyvazo.utils.roundOffDecimal
import com.cyvazo.utils.toSpannable

import kotlinx.android.synthetic.main.frg_subscription_wallet_deduction.view.*

import java.io.IOException
import java.util.Locale
import kotlin.math.ceil

/**
 * Acts as its own checkbox listener and API response listener, so wallet toggles and coupon
 * answers both come back into this instance.
 */
class SubscriptionWalletDeductionBNDFragment : BottomSheetDialogFragment(),
    CompoundButton.OnCheckedChangeListener, OnApiResponseListener<JsonElement> {

    /**
     * Implemented by the host; each proceed tap calls exactly one of these two methods, just
     * before the sheet dismisses itself.
     */
    interface OnSubscriptionSelectListener {
        fun onRazorPayPayment(amount: Double, resVerifySubscription: ResVerifySubscriptionCoupon?)
        fun onAdjustWalletAPICall(
            amount: Double,
            resVerifySubscription: ResVerifySubscriptionCoupon?
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.frg_subscription_wallet_deduction, container, false)

    /**
     * Set only through setListener; a proceed tap before that throws, because the lateinit field
     * is still uninitialised.
     */
    private lateinit var onSubscriptionSelectListener: OnSubscriptionSelectListener

    var walletBalance: Double = 0.0

    var subscriptionAmount: Double = 0.0

    /**
     * Recomputed by proceedCalculationText as wallet balance below the amount still due after
     * discount; the starting true is overwritten in initTasks.
     */
    var isBalanceLow = true

    var subscriptionModel: ResponseSubscription = ResponseSubscription()

    var apiCall = APICallImpl()

    /**
     * Must run before onActivityCreated, since initTasks reads these values to set the title, the
     * wallet checkbox and the proceed amount.
     */
    fun setListener(
        onSubscriptionSelectListener: OnSubscriptionSelectListener,
        walletBalance: Double,
        subscriptionAmount: Double, subscriptionModel: ResponseSubscription
    ) {
        this.onSubscriptionSelectListener = onSubscriptionSelectListener
        this.walletBalance = walletBalance
        this.subscriptionAmount = subscriptionAmount
        this.subscriptionModel = subscriptionModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ResizeBottomSheetStyle)
        logd("SubscriptionWalletDeductionBNDFragment.onCreate")
    }

    /**
     * Runs once the view exists, so every requireView lookup in the setup calls finds the inflated
     * layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hideSoftKeyboard()
        initTasks()
        clickListeners()
        // The sheet can't be cancelled while the keyboard is open
        KeyboardVisibilityEvent.setEventListener(activity!!) { isOpen ->
            isCancelable = !isOpen
        }
    }

    /**
     * True from a VALID_COUPON answer until a Remove tap; decides whether the apply button applies
     * a code or removes the current one.
     */
    var isCouponApplied = false

    /**
     * Registers the proceed handler and then, through let, the coupon text watcher and the
     * apply/remove handler; setOnClickListener returns Unit, so let only runs the second block
     * afterwards.
     */
    private fun clickListeners() =
        requireView().tv_proceed_subscription.setOnClickListener {
            hideSoftKeyboard()

            val isWallet = requireView().cb_use_wallet_balance.isChecked

            // Mirrors the branches in proceedCalculationText so the charged amount matches the
            // label. Example: price 499, no discount, wallet 200; checkbox off sends ceil(499) =
            // 499, checkbox on sends ceil(499 - 200) = 299, and a 600 wallet with the box checked
            // reaches the wallet call.
            if (!isWallet && subscriptionAmount - discountedAmount != 0.0) {
                onSubscriptionSelectListener.onRazorPayPayment(
                    ceil(subscriptionAmount - discountedAmount),
                    resVerifySubscriptionCoupon
                )

            } else if (walletBalance < subscriptionAmount - discountedAmount) {
                onSubscriptionSelectListener.onRazorPayPayment(
                    ceil(subscriptionAmount - discountedAmount - walletBalance),
                    resVerifySubscriptionCoupon
                )

            } else {
                // Receives the full subscriptionAmount rather than the discounted figure; the
                // coupon result is passed alongside it.
                onSubscriptionSelectListener.onAdjustWalletAPICall(
                    subscriptionAmount,
                    resVerifySubscriptionCoupon
                )

            }
            dismissThis()
        }.let {
            requireView().edt_enter_coupon.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Any edit hides the last coupon message, so an old valid or invalid notice
                    // does not stay under new text.
                    if (requireView().tv_error_success_text.visibility == View.VISIBLE) {
                        requireView().tv_error_success_text.visibility = View.GONE
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        // Apply is disabled whenever the text trims to nothing.
                        requireView().tv_apply_coupon.isEnabled = s.trim().length > 0
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            })

            requireView().tv_apply_coupon.setOnClickListener {
                hideSoftKeyboard()
                // Remove path: clears the discount and coupon result, unlocks the field,
                // recomputes the label, and shows the wallet checkbox again unless the balance is
                // zero or less, undoing what applyCouponCodeSuccess may have hidden.
                if (isCouponApplied) {
                    isCouponApplied = false
                    requireView().edt_enter_coupon.isEnabled = true
                    requireView().tv_apply_coupon.text = getString(R.string.apply)
                    requireView().tv_error_success_text.visibility = View.GONE
                    discountedAmount = 0.0
                    resVerifySubscriptionCoupon = null
                    // Clearing the text fires the watcher, which disables apply until a new code
                    // is typed.
                    requireView().edt_enter_coupon.setText("")
                    proceedCalculationText(requireView().cb_use_wallet_balance.isChecked)
                    requireView().cb_use_wallet_balance.visibility =
                        if (walletBalance <= 0) View.GONE else View.VISIBLE
                } else {

                    requireView().edt_enter_coupon.clearFocus()
                    hideSoftKeyboard()

                    // The answer arrives later in onResponseComplete or onResponseError; until
                    // then only the progress state changes.
                    validateCoupon(
                        requireView().edt_enter_coupon.text.toString().trim()
                    )

                }
            }
        }

    /**
     * Filled by getLocation when a location and address are found; otherwise both stay empty and
     * are sent that way.
     */
    private var city = ""
    private var postalCode = ""

    private fun validateCoupon(couponCode: String) {
        showHideApplyCouponProgress(true)
        apiCall.verifySubscriptionCoupon(
            city, postalCode, couponCode, this,
            javaClass
        )
    }

    /**
     * While a check runs, the apply text is blanked behind a spinner and both buttons are
     * disabled. No second check and no proceed can start until a response callback calls this with
     * false.
     */
    private fun showHideApplyCouponProgress(doShow: Boolean) {
        requireView().tv_apply_coupon.text = if (doShow) "" else getString(R.string.apply)
        requireView().progress_apply_coupon.visibility = if (doShow) View.VISIBLE else View.GONE
        requireView().tv_apply_coupon.isEnabled = !doShow
        requireView().tv_proceed_subscription.isEnabled = !doShow
    }

    private fun initTasks() {
        getLastLocation()

        requireView().tv_subscription_title.text =
            getString(R.string.buy_subscription_for_6_months, subscriptionModel.interval)

        requireView().cb_use_wallet_balance.visibility =
            if (walletBalance <= 0) View.GONE else View.VISIBLE

        // Wallet use is preselected only when the balance is positive.
        requireView().cb_use_wallet_balance.isChecked = walletBalance > 0

        proceedCalculationText(requireView().cb_use_wallet_balance.isChecked)

        // Attached after the initial isChecked assignment, so setting it above does not call
        // onCheckedChanged.
        requireView().cb_use_wallet_balance.setOnCheckedChangeListener(this)
    }

    /**
     * Reads the checkbox state directly; the isChecked argument is not used in the calculation.
     */
    private fun proceedCalculationText(isChecked: Boolean = false) {
        isBalanceLow = walletBalance < subscriptionAmount - discountedAmount
        // Example: price 499 with a 10 percent coupon (49.9 off) leaves 449.1 due. With wallet 100
        // and the box checked, the balance is low, so ceil(349.1) = 350. Unchecked gives
        // ceil(449.1) = 450. A full discount with a non-negative wallet gives 0.0.
        val finalAmount =
            if (!requireView().cb_use_wallet_balance.isChecked && subscriptionAmount - discountedAmount != 0.0) ceil(subscriptionAmount - discountedAmount)
            else if (isBalanceLow) ceil(subscriptionAmount - discountedAmount - walletBalance)
            else 0.0

        requireView().tv_proceed_subscription.setText(
            toSpannable(
                listOf(
                    Spannable.Span(
                        getString(R.string.proceed) + " ",
                        Spannable.Type.NONE, ContextCompat.getColor(context!!, R.color.white)
                    ),
                    Spannable.Span(
                        getString(R.string.amount_bracket, roundOffDecimal(finalAmount)), Spannable.Type.BOLD,
                        ContextCompat.getColor(context!!, R.color.white)
                    )
                )
            )
        )

        // The checkbox label switches between the short-balance text, which highlights only the
        // wallet figure, and the full-cover text, which highlights both the amount due and the
        // wallet figure.
        if (isBalanceLow) {
            requireView().cb_use_wallet_balance.text = getString(
                R.string.title_subscription_balance_less,
                roundOffDecimal(walletBalance)
            )
            requireView().cb_use_wallet_balance.highlightSubStrings(
                listOf(getString(R.string.rupees_symbol) + roundOffDecimal(walletBalance)), true,
                false, R.color.black
            )

        } else {
            requireView().cb_use_wallet_balance.text =
                getString(
                    R.string.title_subscription_balance_greater,
                    roundOffDecimal(subscriptionAmount - discountedAmount),
                    roundOffDecimal(walletBalance)
                )
            requireView().cb_use_wallet_balance.highlightSubStrings(
                listOf(
                    getString(R.string.rupees_symbol) + roundOffDecimal(
                        subscriptionAmount - discountedAmount
                    ),
                    getString(R.string.rupees_symbol) + roundOffDecimal(walletBalance)
                ), true, false, R.color.black
            )
        }
    }

    /**
     * Set only by a VALID_COUPON answer and reset to 0.0 by Remove; ABSOLUTE coupons keep it at or
     * below subscriptionAmount.
     */
    var discountedAmount = 0.0

    var resVerifySubscriptionCoupon: ResVerifySubscriptionCoupon? = null

    /**
     * Fires on user toggles and on the programmatic uncheck in applyCouponCodeSuccess, recomputing
     * the label each time.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        proceedCalculationText(isChecked)
    }

    /**
     * Falls back to dismissAllowingStateLoss when dismiss throws, for example after the host has
     * saved its state; a second failure is swallowed.
     */
    private fun dismissThis() {
        try {
            dismiss()
        } catch (ex: java.lang.Exception) {
            try {
                dismissAllowingStateLoss()
            } catch (ignored: java.lang.Exception) {
            }
        }
    }

    override fun onStop() {
        super.onStop()
        hideSoftKeyboard()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        hideSoftKeyboard()
        activity?.hideKeyboard()
    }

    private var currentlocation: Location? = null

    //Get current location
    private fun getLastLocation() {
        // Both coarse and fine permission must be granted on API 23 and up. Otherwise it returns
        // without asking, and city and postal code keep their values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            ||
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            return
        }
        try {
            val fusedLocationProviderClient =
                LocationServices.getFusedLocationProviderClient(requireContext())
            // The last known location can be null, in which case nothing is looked up; failures
            // are ignored.
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener { location ->
                if (location != null) {
                    currentlocation = location
                    getLocation(location)
                }
            }.addOnFailureListener {}
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks for at most one address match. Locality is preferred for the city, with the second
     * address line as a fallback, and each field is overwritten only by a non-empty value.
     */
    private fun getLocation(currentlocation: Location) {
        try {
            (Geocoder(requireContext(), Locale.getDefault()).getFromLocation(
                currentlocation.latitude,
                currentlocation.longitude,
                1
            ))?.let {
                if (it.isNotEmpty()) {
                    if (it.get(0).locality?.isNotEmpty() == true) city = it.get(0).locality.toString()
                    else if (it.get(0).getAddressLine(1)?.isNotEmpty() == true) city = it[0].getAddressLine(1)
                    if (it.get(0).postalCode?.isNotEmpty() == true) postalCode = it.get(0).postalCode.toString()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
        // A sheet dismissed before the answer has no view left to update.
        if (view == null) return
        showHideApplyCouponProgress(false)

        // Only coupon verification answers are handled; for other request codes the method only
        // hides the progress.
        if (requestCode == APICall.SUBSCRIPTION_COUPON_VERIFY) {
            val resModel = clsGson.convert(ResVerifySubscriptionCoupon::class.java)

            // Codes other than the two below leave the coupon state unchanged.
            when (resModel.code) {
                "INVALID_COUPON" -> {
                    isCouponApplied = false
                    setValidInvalidAction(false)
                }
                "VALID_COUPON" -> {
                    resVerifySubscriptionCoupon = resModel
                    applyCouponCodeSuccess(resModel)
                }
            }
        }
    }

    private fun applyCouponCodeSuccess(resModel: ResVerifySubscriptionCoupon) {
        // A missing type or any other value matches neither branch, so discountedAmount keeps its
        // previous value while the coupon is still marked applied.
        when (resModel.couponModel?.type ?: "".toUpperCase()) {
            "ABSOLUTE" -> {
                resModel.couponModel?.value?.let {
                    val value = it.toDouble()
                    // Example: on a 499 price, a 600 coupon gives 499 and a 100 coupon gives 100.
                    discountedAmount =
                        if (subscriptionAmount > value) value else subscriptionAmount
                }
            }
            "PERCENT" -> {
                resModel.couponModel?.value?.let {
                    val value = it.toDouble()
                    // Example: 10 percent of 499 is 10 x 499 x 0.01 = 49.9.
                    discountedAmount = value.times(subscriptionAmount).times(.01)
                }
            }
        }
        isCouponApplied = true

        // When the coupon covers the whole price, the wallet checkbox is unchecked and hidden, so
        // the label shows 0 and a proceed tap falls through to onAdjustWalletAPICall.
        if (discountedAmount == subscriptionAmount) {
            requireView().cb_use_wallet_balance.isChecked = false
            requireView().cb_use_wallet_balance.visibility = View.GONE
            proceedCalculationText(requireView().cb_use_wallet_balance.isChecked)
        } else {
            proceedCalculationText(requireView().cb_use_wallet_balance.isChecked)
        }

        // The message shows the rounded discount and the coupon code from the response.
        setValidInvalidAction(true, roundOffDecimal(discountedAmount), resModel.couponModel?.code ?: "")
    }

    /**
     * Success locks the field and turns apply into Remove; failure only shows the error text and
     * leaves the field editable for another try.
     */
    private fun setValidInvalidAction(
        success: Boolean,
        discountedText: String = "",
        couponCode: String = ""
    ) {
        hideSoftKeyboard()
        if (success) {
            requireView().tv_error_success_text.text =
                getString(R.string.coupon_applied_text, couponCode, discountedText)

            requireView().tv_error_success_text.setTextColor(
                ContextCompat.getColor(
                    context!!, R.color.button_enable
                )
            )
            requireView().tv_apply_coupon.text = getString(R.string.remove)
            requireView().edt_enter_coupon.isEnabled = false
        } else {
            requireView().tv_error_success_text.text = getString(R.string.invalid_coupon_text)
            requireView().tv_error_success_text.setTextColor(ContextCompat.getColor(context!!, R.color.error))
        }
        requireView().tv_error_success_text.visibility = View.VISIBLE
    }

    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
        // The error message is shown as is, and the apply controls are re-enabled, while the sheet
        // is still there.
        if (view == null) return
        Toast.makeText(context!!, errorMessage, Toast.LENGTH_SHORT).show()
        showHideApplyCouponProgress(false)
    }

    /**
     * Uses the coupon field's window token; with no context the call is skipped, but the view must
     * still exist because requireView is used.
     */
    fun hideSoftKeyboard() {
        val imm =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(requireView().edt_enter_coupon?.windowToken, 0)
    }
}
