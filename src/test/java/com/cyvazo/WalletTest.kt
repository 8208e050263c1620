/*
 * Drives the wallet screens of HomeActivity end to end under Robolectric, checking the app's views
 * against what the server returns from `call`. Each test first runs `wallet` with its own mobile
 * number, which logs in and sets the shared `token` and `uid` that `credit`, `serverWallet` and
 * `subscribed` need, so it must come before them. The payment sheet is reached through `recharge`,
 * the goodies screen or a plan. `ready` waits for the sheet, `rows` reads its method rows in
 * adapter order, and `proceed` pays with the row at an index. Pages outside the app are acted out:
 * `payMobikwik` feeds the web activity its success address, and `razorpayResult` builds the SDK's
 * result by reflection. Each finished activity's result is then handed back with `receiveResult`.
 */
package com.cyvazo

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvazo.activities.PaymentActivity
import com.cyvazo.activities.dialogfragment.SelectPaymentMethodBNDFragment
import com.cyvazo.activities.dialogfragment.SubscriptionWalletDeductionBNDFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.tariff.plans.PlansFragment
import com.cyvazo.activities.home.tariff.plans.SoloFamilyVpPlansFrag
import com.cyvazo.activities.home.wallet.RechargeFragment
import com.cyvazo.activities.home.wallet.TransactionFragment
import com.cyvazo.activities.home.wallet.TransactionHistoryDetailFragment
import com.cyvazo.activities.home.wallet.WalletFragment
import com.cyvazo.activities.home.wallet.securitydeposit.CyvazoGoodiesServiceAct
import com.cyvazo.activities.payments.PaymentsWebViewAct
import com.cyvazo.models.response.ResVerifySubscriptionCoupon
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.cyvazo.utils.RES_PAYMENT_WALLET_CONTROLLER_COUNT
import com.google.gson.JsonObject
import com.razorpay.PaymentData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Wallet, recharge, the payment sheet and its methods, transactions, deposit and subscription from the wallet. */
class WalletTest : AppTest() {

    /**
     * Set by `wallet` from the login answer and read by the server helpers; being lateinit, any
     * read before `wallet` has run throws.
     */
    private lateinit var token: String
    private lateinit var uid: String
    /**
     * A getter, so every read builds a new MyPrefsImpl over the Robolectric application.
     */
    private val prefs get() = MyPrefsImpl(RuntimeEnvironment.getApplication())

    /** A logged-in user on HomeActivity; [before] runs once the app has its data, then the drawer opens the wallet. */
    private fun wallet(mobile: String, before: () -> Unit = {}): HomeActivity {
        val login = logIn(mobile)["data"].asJsonObject
        token = login["token"].asString
        uid = login["user"].asJsonObject["id"].asString
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waits until the app's startup loading has finished: the payment-controller counter has
        // reached 4 and a default controller is stored. Only then do `before` and the drawer click
        // run.
        waitUntil { RES_PAYMENT_WALLET_CONTROLLER_COUNT == 4 && prefs.get(MyPrefs.Key.DEFAULT_PAYMENT_CONROLLER).isNotEmpty() }
        // Runs after login and startup but before the wallet opens. Money credited here is
        // therefore in the wallet's first load; for example, credit(150) shows as "₹ 150.00".
        before()
        a.findViewById<View>(R.id.menu_wallet).performClick()
        // The progress view turning GONE is taken as the wallet's own request having answered.
        waitUntil { topFragment(a) is WalletFragment && a.findViewById<View>(R.id.progress).visibility == View.GONE }
        return a
    }

    /** Money paid in through Mobikwik outside the app (as the payer's own pages would). */
    private fun credit(amount: Int, type: String = "wallet_recharge") {
        // Creates a Mobikwik order on the server for the amount. `type` decides what the money
        // counts as; "security_deposit" is used in transactionsPagesAndDetail.
        call("POST", "mobikwik-wallet", JsonObject().apply { addProperty("amount", "$amount"); addProperty("paymentType", type) }, token)
        // Pays the newest order, which is taken to be the one the POST just created.
        server.markPaid(server.lastOrderId())
    }

    private fun serverWallet() = call("GET", "users/$uid/wallets", token = token).asJsonObject
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun okay() = okayDialog()!!.findViewById<View>(R.id.btn_okay).performClick()
    private fun sheet(fm: FragmentManager) = fm.fragments.filterIsInstance<SelectPaymentMethodBNDFragment>().first()
    /**
     * Only child views that are laid out are read, so the size is the number of rows on screen.
     * They are sorted by adapter position because the RecyclerView's child order need not follow
     * the adapter.
     */
    private fun rows(s: SelectPaymentMethodBNDFragment) =
        s.requireView().findViewById<RecyclerView>(R.id.rv_select_payment_methods).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { rv.getChildAdapterPosition(it) } }

    /** Waits for the payment sheet shown in [fm] to be ready (Paytm session and Simpl check done). */
    private fun ready(fm: FragmentManager): SelectPaymentMethodBNDFragment {
        // Four rows means every method is laid out; the row order is asserted in
        // rechargeWithMobikwikThenTakeAPlan.
        waitUntil { fm.fragments.any { it is SelectPaymentMethodBNDFragment } && rows(sheet(fm)).size == 4 }
        // A visible pg_simpl progress in any row means the Simpl check has not answered yet.
        waitUntil { rows(sheet(fm)).none { it.findViewById<View>(R.id.pg_simpl).visibility == View.VISIBLE } }
        return sheet(fm)
    }

    private fun recharge(a: HomeActivity, amount: String): FragmentManager {
        a.findViewById<View>(R.id.tv_recharge).performClick()
        waitUntil { topFragment(a) is RechargeFragment }
        a.findViewById<EditText>(R.id.amount).setText(amount)
        a.findViewById<View>(R.id.paynow).performClick()
        // The sheet is added to RechargeFragment's child fragment manager, so that is the manager
        // `ready` and `sheet` must search.
        return (topFragment(a) as RechargeFragment).childFragmentManager
    }

    private fun proceed(s: SelectPaymentMethodBNDFragment, row: Int) {
        // Selects the method row first, then presses the shared proceed button; index 0 leads to
        // PaymentActivity and index 2 to Mobikwik.
        rows(s)[row].findViewById<View>(R.id.ll_select_main).performClick()
        s.requireView().findViewById<View>(R.id.tv_proceed_subscription).performClick()
    }

    /** Mobikwik's page, paid by its owner, ends on the success address; the WebView reports it as a redirect and a resource. */
    private fun payMobikwik(a: Activity) {
        val intent = started(a, PaymentsWebViewAct::class.java)
        // The order is marked paid before the page loads, so the redirect read below already
        // points at the success address.
        server.markPaid(server.lastOrderId())
        val web = Robolectric.buildActivity(PaymentsWebViewAct::class.java, intent).setup().get()
        val c = URL(intent.getStringExtra(BundleCode.WEBVIEW_URL)).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header gives the address the page would send
        // the browser to.
        c.instanceFollowRedirects = false
        val end = c.getHeaderField("Location")
        val view = web.findViewById<WebView>(R.id.webview)
        val client = shadowOf(view).webViewClient
        val shown = ShadowDialog.getShownDialogs().size
        // The same address is reported both as a redirect and, at the next step, as a loaded
        // resource. The count check after that requires that the two reports open only one new
        // dialog.
        client.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(end)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        client.onLoadResource(view, end)
        assertEquals(1, ShadowDialog.getShownDialogs().size - shown)
        okay()
        // Hands the web activity's result code and intent to the launching activity, as Android
        // would when it finishes.
        shadowOf(a).receiveResult(intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
    }

    /** What Razorpay's own screen hands the app after a payment (its setters are package-private). */
    private fun razorpayResult(order: String, signature: String) = PaymentData().apply {
        for ((m, v) in listOf("setOrderId" to order, "setSignature" to signature))
            // Sets only the order id and the signature, through the package-private setters made
            // accessible.
            PaymentData::class.java.getDeclaredMethod(m, String::class.java).apply { isAccessible = true }.invoke(this, v)
    }

    @Test
    fun hubShowsTheBalanceFromTheWalletCall() {
        val a = wallet("9000070001") { credit(150) }
        waitUntil { text(a, R.id.tv_wallet_balance) == "₹ 150.00" }
        // The deposit shows without decimals, unlike the balance's "₹ 150.00".
        assertEquals("₹ 0", text(a, R.id.tv_security_deposit_amount))
    }

    /** The sheet lists the enabled methods in order with the server's default chosen; the new choice is saved. */
    @Test
    fun rechargeWithMobikwikThenTakeAPlan() {
        val a = wallet("9000070002")
        val s = ready(recharge(a, "120"))
        assertEquals(listOf(R.string.upi_cards_net_banking, R.string.paytm_method_title, R.string.mobikwik_title, R.string.simpl).map { a.getString(it) },
            rows(s).map { text(it, R.id.tv_payment_title) })
        // The first row, UPI/cards/net banking, is the server's default and the only one checked.
        assertEquals(listOf(true, false, false, false), rows(s).map { it.findViewById<RadioButton>(R.id.rb_select_method).isChecked })
        proceed(s, 2)
        payMobikwik(a)
        // Paying with row 2 makes MOBIKWIK the server's default, and the preference at the end of
        // the test mirrors it.
        assertEquals("MOBIKWIK", call("GET", "wallet-default", token = token).asJsonObject["walletType"].asString)
        waitUntil { topFragment(a) is WalletFragment && text(a, R.id.tv_wallet_balance) == "₹ 120.00" }
        assertEquals("MOBIKWIK", prefs.get(MyPrefs.Key.DEFAULT_PAYMENT_CONROLLER))
        // "Take a plan?" after the recharge screen has gone back.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
        waitUntil { topFragment(a) is PlansFragment }
    }

    /** Razorpay: the order is made on the server; a forged result is refused, Razorpay's genuine one is verified and credited. */
    @Test
    fun rechargeWithRazorpay() {
        val a = wallet("9000070003")
        val s = ready(recharge(a, "80"))
        // The same sheet is used twice, first with a forged signature and then with a genuine one.
        // The forged attempt must end RESULT_CANCELED with balance 0, and the genuine one
        // RESULT_OK with balance 80.
        for (genuine in listOf(false, true)) {
            val last = server.lastOrderId()
            proceed(s, 0)
            val intent = started(a, PaymentActivity::class.java)
            val pay = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
            // Each attempt waits for a new order id, so every payment is checked against its own
            // server order.
            waitUntil { server.lastOrderId() != last }
            val order = server.lastOrderId()
            val shown = ShadowDialog.getShownDialogs().size
            // razorpaySignature gives the signature Razorpay would produce for this order and
            // payment id; "forged" cannot match it.
            pay.onPaymentSuccess("pay_$genuine", razorpayResult(order, if (genuine) server.razorpaySignature(order, "pay_$genuine") else "forged"))
            // Only dialogs shown after this attempt are counted, so the first attempt's dialog
            // cannot satisfy the second wait.
            waitUntil { okayDialog() in ShadowDialog.getShownDialogs().drop(shown) }
            okay()
            assertEquals(if (genuine) Activity.RESULT_OK else Activity.RESULT_CANCELED, shadowOf(pay).resultCode)
            assertEquals(if (genuine) 80 else 0, serverWallet()["balance"].asInt)
            shadowOf(a).receiveResult(intent, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        }
        waitUntil { topFragment(a) is WalletFragment && text(a, R.id.tv_wallet_balance) == "₹ 80.00" }
    }

    /** Paytm: link by OTP, the wallet's balance, pay from it. */
    @Test
    fun rechargeFromPaytm() {
        val a = wallet("9000070004")
        val s = ready(recharge(a, "200"))
        val order = server.lastOrderId()
        // Row 1 is read again on every use, so each step acts on the view bound at that moment.
        fun paytm() = rows(s)[1]
        paytm().findViewById<View>(R.id.ll_select_main).performClick()
        waitUntil { paytm().findViewById<View>(R.id.ll_verify_mobile).isShown }
        paytm().findViewById<EditText>(R.id.phone_number_field).setText("9000070044")
        paytm().findViewById<View>(R.id.tv_proceed_paytm).performClick()
        // The button's text turning to the verify string means the OTP has been sent.
        waitUntil { text(paytm(), R.id.tv_proceed_paytm) == a.getString(R.string.verify) }
        // Pays the order recorded once the sheet was ready, before the OTP is checked.
        server.markPaid(order)
        // The OTP is looked up under the number with +91 put in front of the ten digits typed in.
        paytm().findViewById<EditText>(R.id.phone_number_field).setText(server.lastOtp("+919000070044"))
        paytm().findViewById<View>(R.id.tv_proceed_paytm).performClick()
        waitUntil { paytm().findViewById<View>(R.id.tv_credit_left).isShown }
        // The row shows the Paytm balance as "200.0", while the hub formats 200 as "₹ 200.00".
        assertEquals(a.getString(R.string.credit_left_in_wallet_value, "200.0"), text(paytm(), R.id.tv_credit_left))
        s.requireView().findViewById<View>(R.id.tv_proceed_subscription).performClick()
        waitUntil { okayDialog()?.findViewById<TextView>(R.id.tv_info_text)?.text == a.getString(R.string.payment_success_text) }
        okay()
        waitUntil { topFragment(a) is WalletFragment && text(a, R.id.tv_wallet_balance) == "₹ 200.00" }
    }

    /** Simpl: the stand-in SDK does not approve the user, so the row can be neither linked nor chosen. */
    @Test
    fun simplWithoutApproval() {
        val a = wallet("9000070005")
        val s = ready(recharge(a, "50"))
        val simpl = rows(s)[3]
        assertEquals(a.getString(R.string.no_simpl_account_error_text), text(simpl, R.id.tv_credit_left))
        // Fails if either the link action is shown or the row can be selected.
        assertFalse(simpl.findViewById<View>(R.id.tv_link_account).isShown || simpl.findViewById<View>(R.id.ll_select_main).isEnabled)
        // The server holds no Simpl token for the user, as an empty string.
        assertEquals("", call("GET", "simpl/token", token = token).asJsonObject["userToken"].asString)
    }

    /** Transactions: newest first, signed; a second page on scrolling; a row expands, then opens its detail. */
    @Test
    fun transactionsPagesAndDetail() {
        // Creates 22 transactions: a 299 deposit, twenty credits of 10, and a box rental that is
        // then completed. The rental is newest.
        val a = wallet("9000070006") {
            credit(299, "security_deposit")
            repeat(20) { credit(10) }
            call("POST", "users/$uid/box/CYB100001/rentals", JsonObject(), token)
            server.completeRental(uid)
        }
        a.findViewById<View>(R.id.tv_transactions).performClick()
        waitUntil { topFragment(a) is TransactionFragment }
        val list = a.findViewById<RecyclerView>(R.id.transaction_list)
        // The first page holds 20 items; scrolling to index 19 loads the next page, bringing the
        // count to 22.
        waitUntil { list.adapter?.itemCount == 20 }
        list.scrollToPosition(19)
        waitUntil { list.adapter?.itemCount == 22 }
        list.scrollToPosition(0)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        val rental = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Newest first: position 0 is the rental's debit, signed "-", and position 1 is a credit,
        // signed "+".
        assertEquals("- ₹", text(rental, R.id.money1))
        assertEquals("+ ₹", text(list.findViewHolderForAdapterPosition(1)!!.itemView, R.id.money1))
        rental.findViewById<View>(R.id.transaction_layout).performClick()
        waitUntil { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rv_consolidated_transaction).isShown }
        // The first tap only expands the row into its consolidated list; the second tap opens the
        // detail screen.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.transaction_layout).performClick()
        waitUntil { topFragment(a) is TransactionHistoryDetailFragment && text(a, R.id.amount_type).isNotEmpty() }
        val detail = topFragment(a)!!.requireView()
        assertEquals("- ₹", text(detail, R.id.money1))
        assertEquals(ContextCompat.getColor(a, R.color.error), detail.findViewById<TextView>(R.id.money2).currentTextColor)
        // The detail amount must equal the server's totalDebit with two decimals.
        assertEquals(String.format("%.2f", serverWallet()["totalDebit"].asDouble), text(detail, R.id.money2))
    }

    /** The goodies service pays the security deposit through the sheet; the hub shows it once paid. */
    @Test
    fun securityDeposit() {
        val a = wallet("9000070007")
        a.findViewById<View>(R.id.tv_security_deposit).performClick()
        val intent = started(a, CyvazoGoodiesServiceAct::class.java)
        // The launched intent is built into an activity by hand, since Robolectric does not start
        // it from the click.
        val goodies = Robolectric.buildActivity(CyvazoGoodiesServiceAct::class.java, intent).setup().get()
        assertEquals(a.getString(R.string.cyvazo_goodies_title), text(goodies, R.id.tv_screen_title))
        assertFalse(goodies.findViewById<View>(R.id.paid).isShown)
        goodies.findViewById<View>(R.id.tv_active_now).performClick()
        // Here the sheet lives in the goodies activity's own fragment manager; row 2 pays by
        // Mobikwik.
        proceed(ready(goodies.supportFragmentManager), 2)
        payMobikwik(goodies)
        // The goodies activity finishes itself once paid; only then is the server's deposit total
        // checked.
        waitUntil { goodies.isFinishing }
        assertEquals(299, serverWallet()["totalSecurityDeposit"].asInt)
        shadowOf(a).receiveResult(intent, shadowOf(goodies).resultCode, shadowOf(goodies).resultIntent)
        waitUntil { text(a, R.id.tv_security_deposit_amount) == "₹ 299" }
    }

    private fun subscribe(a: HomeActivity, coupon: String): SoloFamilyVpPlansFrag {
        a.findViewById<View>(R.id.menu_plans).performClick()
        // Waits until the plans screen's child plan fragment has a view.
        waitUntil { (topFragment(a) as? PlansFragment)?.childFragmentManager?.fragments?.any { it is SoloFamilyVpPlansFrag && it.view != null } == true }
        val plan = topFragment(a)!!.childFragmentManager.fragments.filterIsInstance<SoloFamilyVpPlansFrag>().first()
        assertEquals("Quarterly", text(plan.requireView(), R.id.tv_plan_name))
        plan.requireView().findViewById<View>(R.id.btn_plan_action).performClick()
        waitUntil { plan.childFragmentManager.fragments.any { it is SubscriptionWalletDeductionBNDFragment } }
        // The deduction sheet is taken to be the first fragment in the plan's child manager.
        val v = plan.childFragmentManager.fragments.first().requireView()
        v.findViewById<EditText>(R.id.edt_enter_coupon).setText(coupon)
        v.findViewById<View>(R.id.tv_apply_coupon).performClick()
        waitUntil { v.findViewById<View>(R.id.tv_error_success_text).isShown }
        // The coupon takes 100 off the plan.
        assertEquals(a.getString(R.string.coupon_applied_text, coupon, "100"), text(v, R.id.tv_error_success_text))
        v.findViewById<View>(R.id.tv_proceed_subscription).performClick()
        return plan
    }

    private fun subscribed() = call("GET", "users/$uid/subscriptions", token = token).asJsonArray

    /** The wallet covers the plan less the coupon: paid from the wallet balance. */
    @Test
    fun subscriptionFromWalletWithCoupon() {
        val a = wallet("9000070008") { credit(500) }
        subscribe(a, "SUB100")
        waitUntil { subscribed().size() == 1 }
        // 500 credited, 201 left, so 299 was taken: a 399 plan less the 100 coupon.
        assertEquals(201, serverWallet()["balance"].asInt)
    }

    /** The wallet falls short: the rest goes to the payment sheet with the coupon, for Razorpay as for Mobikwik. */
    @Test
    fun subscriptionWalletShortCouponReachesThePayment() {
        val a = wallet("9000070009") { credit(100) }
        val plan = subscribe(a, "SUB100")
        val s = ready(plan.childFragmentManager)
        // 399 less the 100 coupon less the 100 in the wallet leaves 199 to pay.
        assertEquals(a.getString(R.string.proceed_to_pay) + " " + a.getString(R.string.rupees_symbol_value_no_space, "199"),
            text(s.requireView(), R.id.tv_proceed_subscription))
        proceed(s, 0)
        val rzp = started(a, PaymentActivity::class.java)
        // The coupon's code travels to Razorpay in the intent's "resSubscriptionCoupon" extra.
        assertEquals("SUB100", (rzp.getSerializableExtra("resSubscriptionCoupon") as ResVerifySubscriptionCoupon).couponModel?.code)
        // Razorpay is cancelled, then the same sheet pays by Mobikwik; the wallet's 100 is used
        // up.
        shadowOf(a).receiveResult(rzp, Activity.RESULT_CANCELED, null)
        proceed(s, 2)
        payMobikwik(a)
        waitUntil { subscribed().size() == 1 }
        assertEquals(0, serverWallet()["balance"].asInt)
    }

    /** Razorpay: a payment the server can't verify closes the payment loader; the failed dialog shows alone. */
    @Test
    fun razorpayVerifyFailureClosesTheLoader() {
        val a = wallet("9000070281")
        val last = server.lastOrderId()
        proceed(ready(recharge(a, "80")), 0)
        val pay = Robolectric.buildActivity(PaymentActivity::class.java, started(a, PaymentActivity::class.java)).setup().get()
        waitUntil { server.lastOrderId() != last }
        val shown = ShadowDialog.getShownDialogs().size
        pay.onPaymentSuccess("pay_1", razorpayResult(server.lastOrderId(), "forged"))
        // Taken right after onPaymentSuccess, so this is the loader that the call shows.
        val loader = ShadowDialog.getLatestDialog()
        waitUntil { okayDialog() in ShadowDialog.getShownDialogs().drop(shown) }
        // Once the failure dialog is up, the loader must no longer be showing.
        assertFalse(loader.isShowing)
    }

    /** A pull to refresh empties the transactions at once: a scroll before the answer binds no row that has gone. */
    @Test
    fun transactionsScrolledWhileTheyRefresh() {
        val a = wallet("9000072801") { repeat(12) { credit(10) } }
        a.findViewById<View>(R.id.tv_transactions).performClick()
        waitUntil { topFragment(a) is TransactionFragment }
        val list = a.findViewById<RecyclerView>(R.id.transaction_list)
        waitUntil { list.adapter?.itemCount == 12 && list.childCount > 0 }
        // Not all 12 rows fit on screen, so the later scroll has rows still to bind.
        assertTrue(list.childCount < 12)
        pull(a.findViewById(R.id.transaction_list_sl_layout))
        // Scrolls far down while the refresh is pending and the list is empty. The test passes if
        // nothing is bound from the old rows and the list refills to 12.
        list.scrollBy(0, 100000)
        waitUntil { list.adapter?.itemCount == 12 }
    }

    /** The payment sheet closed with its back arrow before its Paytm session and Simpl check have answered. */
    @Test
    fun thePaymentSheetClosedBeforeItsChecksAnswer() {
        val fm = recharge(wallet("9000070010"), "100")
        // Adds the sheet at once, before its network checks can answer.
        fm.executePendingTransactions()
        val s = sheet(fm)
        s.requireView().findViewById<View>(R.id.ic_back).performClick()
        fm.executePendingTransactions()
        // Lets pending work, such as the late answers, run after the sheet has gone; it must stay
        // removed.
        settle()
        assertFalse(s.isAdded)
    }
}
