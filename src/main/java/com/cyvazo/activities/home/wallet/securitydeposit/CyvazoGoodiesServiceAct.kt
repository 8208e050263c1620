/*
 * Presents the security-deposit offer and takes payment for it. For new users it shows goodies
 * text, and for others the services text; the paid label or the activate button appears depending
 * on the stored deposit. Tapping activate opens either a payment-method bottom sheet or
 * PaymentActivity directly. Both routes return to onActivityResult. On success, that method stores
 * the deposit, forwards the result, asks the home screen to refresh the wallet and closes this
 * screen.
 */
package com.cyvazo.activities.home.wallet.securitydeposit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import com.cyvazo.R
import com.cyvazo.activities.PaymentActivity
import com.cyvazo.activities.dialogfragment.SelectPaymentMethodBNDFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.base.BaseActivity
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.RequestCode
import com.cyvazo.utils.SECURITY_DEPOSIT_AMOUNT
import com.cyvazo.utils.ToastUtil
import com.cyvazo.utils.highlightSubStrings
import com.cyvazo.utils.isSelectPaymentDialogVisible
import com.cyvazo.utils.logd

class CyvazoGoodiesServiceAct : BaseActivity(), SelectPaymentMethodBNDFragment.SelectPaymentMethodListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frg_cyvazo_service_goodies)
        // The content view is set first because setData and clickListeners look up views in it.
        initTasks()
        setData()
        clickListeners()
    }

    private fun clickListeners() {
        findViewById<ImageView>(R.id.ic_back)?.setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.tv_active_now)?.setOnClickListener {
            if (isSelectPaymentDialogVisible()) {
                val sheet = SelectPaymentMethodBNDFragment()
                sheet.arguments = Bundle().apply {
                    // The sheet receives the amount as an Int parsed from the trimmed string
                    // resource, so that resource must hold plain digits or toInt throws.
                    putInt(BundleCode.AMOUNT, getString(R.string.security_deposit_amount).trim().toInt())
                }
                sheet.setListener(this, PaymentActivity.PAYMENT.security_deposit)
                sheet.show(supportFragmentManager, sheet.tag)
            } else {
                // The direct route passes the same resource as a string, unparsed.
                PaymentActivity.start(this, "Acme", PaymentActivity.PAYMENT.security_deposit, getString(R.string.security_deposit_amount), null)

            }
        }
    }

    private fun setData() {
        // IS_NEW_USER picks one of two text sets: the title shown at 48dp with the free-sessions
        // wording, or at 32dp with the rent wording. New users also lose the spacer above the
        // first description.
        if (myPrefs.getBoolean(MyPrefs.Key.IS_NEW_USER)) {
            findViewById<TextView>(R.id.tv_screen_title)?.setText(R.string.cyvazo_goodies_title)
            findViewById<TextView>(R.id.tv_security_deposit_title).text = getString(R.string._5_free_sessions_text)
            findViewById<TextView>(R.id.tv_security_deposit_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._48dp))
            // The highlight is applied after the text is assigned, so it marks the substring
            // within the text just set.
            findViewById<TextView>(R.id.tv_security_deposit_title).highlightSubStrings(listOf(getString(R.string._5_free)), isBold = true, color = R.color.button_enable)
            findViewById<TextView>(R.id.tv_security_desc_1).text = getString(R.string.goodies_desc_1)
            findViewById<TextView>(R.id.tv_security_desc_2).text = getString(R.string.goodies_desc_2)
            findViewById<TextView>(R.id.tv_security_desc_2).highlightSubStrings(listOf(getString(R.string.goodies_desc_2_highlight)), isBold = true, color = R.color.button_enable)
            findViewById<Space>(R.id.space_above_desc_1).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_screen_title)?.setText(R.string.cyvazo_services_title)
            findViewById<TextView>(R.id.tv_security_deposit_title).text = getString(R.string.rent_charge_return)
            findViewById<TextView>(R.id.tv_security_deposit_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._32dp))
            findViewById<TextView>(R.id.tv_security_deposit_title).highlightSubStrings(listOf(getString(R.string.charge_highlight)), isBold = true, color = R.color.button_enable)
            findViewById<TextView>(R.id.tv_security_desc_1).text = getString(R.string.cyvazo_services_desc_1)
            findViewById<TextView>(R.id.tv_security_desc_2).text = getString(R.string.cyvazo_services_desc_2)
            findViewById<TextView>(R.id.tv_security_desc_2).highlightSubStrings(listOf(getString(R.string.cyvazo_services_desc_2_highlight)), isBold = true, color = R.color.button_enable)
            findViewById<Space>(R.id.space_above_desc_1).visibility = View.VISIBLE
        }

        // Runs after the text setup, so the paid state is shown in either branch.
        setPaidUnPaidData()
    }

    private fun setPaidUnPaidData() {
        // Any stored deposit above zero counts as paid. INVISIBLE rather than GONE keeps each
        // view's space, so the label and button swap without shifting the layout.
        if (myPrefs.getInt(MyPrefs.Key.SECURITYDEPOSIT) > 0) {
            findViewById<TextView>(R.id.paid).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_active_now).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.paid).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_active_now).visibility = View.VISIBLE
        }
    }

    private fun initTasks() {
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from the bottom sheet and from PaymentActivity are handled the same way.
        if (requestCode == PaymentActivity.REQUEST_CODE ||
            requestCode == RequestCode.SELECT_PAYMENT_METHOD
        ) {
            if (resultCode == Activity.RESULT_OK) {
                // The stored value is the SECURITY_DEPOSIT_AMOUNT constant, not an amount read
                // from the result. The paid view is not redrawn because the screen closes below.
                myPrefs?.set(
                        MyPrefs.Key.SECURITYDEPOSIT, SECURITY_DEPOSIT_AMOUNT
                )
                data?.extras?.getString("paymentId")?.let { it.logd() }
                // The result and data are passed on to whoever started this activity before it
                // closes.
                setResult(resultCode, data)
                // If no home activity is held, the safe call skips the wallet refresh.
                HomeActivity.homeActivity?.getWallet()
                onBackPressed()
            } else {
                // No extras means failure. Otherwise it succeeds only when errorCode is 0, and
                // Bundle.getInt returns 0 for a missing key, so a result lacking errorCode counts
                // as success and shows nothing.
                val success = if (data?.extras == null) false
                else data.extras?.getInt("errorCode") == 0
                if (!success) {
                    //Error Case
                    data?.extras?.getString("errorMessage")?.let { it.logd() }
                    val vMessage = data?.extras?.getString("errorMessage")
                    // A toast appears only when the message is non-empty and errorCode is
                    // non-zero.
                    if (vMessage != null && vMessage.isNotEmpty()) {
                        if (data?.extras?.getInt("errorCode") != 0) {
                            errorToast(vMessage)
                        }
                    }
                }
            }
        }
    }


    /**
     * Shows the snackbar in rl_main and swallows any exception, so a failed lookup or display does
     * not crash the activity; infoToast and successToast follow the same pattern.
     */
    fun errorToast(msg: String) {
        try {
            ToastUtil.errorSnackbar(msg, findViewById<RelativeLayout>(R.id.rl_main))
        } catch (e: Exception) {
        }
    }

    fun infoToast(msg: String) {
        try {
            ToastUtil.infoSnackbar(msg, findViewById<RelativeLayout>(R.id.rl_main))
        } catch (e: Exception) {
        }
    }

    fun successToast(msg: String) {
        try {
            ToastUtil.successSnackbar(msg, findViewById<RelativeLayout>(R.id.rl_main))
        } catch (e: Exception) {
        }
    }

}
