/*
 * Drives the app's rental flow under Robolectric against the server reached through the call and
 * server helpers inherited from AppTest. Each test builds its own logged-in user with home(),
 * which pays into the wallet and deposit through the order API and only then launches
 * HomeActivity. Tests then click views, feed the scanner fake QR reads and hand the messaging
 * service fake pushes. Every activity made by launch() goes into built, so endActivities can take
 * them down newest first. That teardown also clears the scanner's static coupon and completes any
 * started rental, so neither reaches the next test.
 */
package com.cyvazo

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cyvazo.activities.dialogfragment.GetPowerBankDialogFragment
import com.cyvazo.activities.dialogfragment.RateStoreBNDFragment
import com.cyvazo.activities.dialogfragment.ScanManuallyDialogFragment
import com.cyvazo.activities.dialogfragment.ScannerBNDrawerFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.dashboard.CouponApplyAct
import com.cyvazo.activities.home.dashboard.DashboardFragment
import com.cyvazo.activities.home.notification.MyFirebaseMessagingService
import com.cyvazo.activities.home.sessions.SessionHistoryDetailFragment
import com.cyvazo.activities.home.sessions.SessionHistoryFragment
import com.cyvazo.activities.home.sessions.SessionOngoingFragment
import com.cyvazo.activities.home.sessions.SessionsFragment
import com.cyvazo.activities.home.tariff.plans.FirstTimeUserPlanAct
import com.cyvazo.activities.home.wallet.RechargeFragment
import com.cyvazo.activities.home.wallet.securitydeposit.CyvazoGoodiesServiceAct
import com.cyvazo.activities.review.GetReviewActivity
import com.cyvazo.retrofit.APICallImpl
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Renting a power bank from a box: scan or typed code, the gates before it, the pick-up, coupons, the session, its end, reviews and history. */
class RentalTest : AppTest() {

    /**
     * A getter, so each use reads the application Robolectric holds for the running test rather
     * than one captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new MyPrefsImpl on each read, over the same application; tests use it to watch values the
     * app stores, such as the deposit flag or the rent start time.
     */
    private val prefs get() = MyPrefsImpl(app)
    /**
     * Set by home() from the login answer and passed to every call made as the user; tests that
     * only call logIn never set it.
     */
    private lateinit var token: String
    /**
     * Also set only by home(); endActivities checks isInitialized so tests that never call home()
     * skip the rental cleanup.
     */
    private lateinit var uid: String
    /**
     * Controllers in launch order. home() launches HomeActivity first, which is why tests can
     * reach the home controller as built[0].
     */
    private val built = ArrayList<ActivityController<*>>()

    /** The user has let the app use the camera. */
    @Before
    fun camera() {
        // Granted before every test so the scanner fragment's camera permission check passes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** The screens end, and the power bank still out goes back to its store for the tests that follow. */
    @After
    fun endActivities() {
        // Reversed so screens started later, such as the coupon or review activity, end before the
        // home that started them; runCatching keeps one failing lifecycle step from skipping the
        // rest.
        built.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // The applied coupon sits in a static field of the scanner fragment, so without this reset
        // a coupon picked in one test would show in the next.
        ScannerBNDrawerFragment.appliedCouponCode = ""
        // Cleanup runs only when home() set a user and the server still lists a started rental for
        // them; active() also needs token, which home() sets together with uid.
        if (::uid.isInitialized && active().any { it["state"].asString == "started" }) server.completeRental(uid)
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so the
     * returned activity is already on screen when a test gets it.
     */
    private fun <A : Activity> launch(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).also { built.add(it) }.setup().get()

    /**
     * Every value is sent as a string through toString(), so json("amount" to 200) carries "200"
     * rather than the number 200.
     */
    private fun json(vararg kv: Pair<String, Any>) = JsonObject().apply { kv.forEach { addProperty(it.first, it.second.toString()) } }

    /** Pays through Razorpay as its checkout would (the deposit is an order of 299 while none is paid). */
    private fun pay(amount: Int) {
        // The verify step reuses the order id to build the payment id: an order id X gives pay_X.
        // The server helper then supplies the signature for that pair.
        val id = call("POST", "orders", json("amount" to amount), token).asJsonObject["id"].asString
        call("POST", "orders/verify", json("razorpayOrderId" to id, "razorpayPaymentId" to "pay_$id",
            "razorpaySignature" to server.razorpaySignature(id, "pay_$id")), token)
    }

    /** A logged-in user with the wallet topped up by [wallet], the deposit paid if [deposit] and [before] done; home is on the dashboard. */
    private fun home(mobile: String, deposit: Boolean = true, wallet: Int = 200, before: () -> Unit = {}): HomeActivity {
        // The login answer carries both the token and the user object under data.
        val login = logIn(mobile)["data"].asJsonObject
        token = login["token"].asString
        uid = login["user"].asJsonObject["id"].asString
        // With wallet = 0 no order is made, which the low-balance and new-user tests rely on.
        if (wallet > 0) pay(wallet)
        if (deposit) pay(299)
        // Runs after the payments but before the activity starts, so a rental made here is already
        // active when the dashboard first loads.
        before()
        val home = launch(HomeActivity::class.java)
        // The wait needs both conditions: the dashboard on top, and true stored under
        // IS_DEPOSIT_REQUIRED in preferences.
        waitUntil { topFragment(home) is DashboardFragment && prefs.getBoolean(MyPrefs.Key.IS_DEPOSIT_REQUIRED) }
        // Drains every activity start queued while home came up, so later reads of the started
        // activities see only starts caused by the test's own steps.
        while (shadowOf(home).nextStartedActivity != null) continue
        return home
    }

    /**
     * Reified so the type check works at run time; the wait for a view lets callers use
     * requireView() on the result at once.
     */
    private inline fun <reified T : Fragment> child(host: Fragment): T {
        waitUntil { host.childFragmentManager.fragments.any { it is T && it.view != null } }
        return host.childFragmentManager.fragments.first { it is T } as T
    }

    /**
     * The same wait as child(), but on the activity's own fragment manager, where the dialog
     * fragments shown over home are added.
     */
    private inline fun <reified T : DialogFragment> dialog(home: HomeActivity): T {
        waitUntil { home.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return home.supportFragmentManager.fragments.first { it is T } as T
    }

    /** Opens the scanner from the dashboard's scan button. */
    private fun scanner(home: HomeActivity): ScannerBNDrawerFragment {
        // The scanner appears as a child of the top fragment, so this expects the dashboard on top
        // and no gate, such as the deposit or the plan, to stop the scan.
        home.findViewById<View>(R.id.frg_home_scan_ll).performClick()
        return child(topFragment(home)!!)
    }

    /** The camera reads [text]: the reader hands it to its listener, the scanner. */
    private fun read(scanner: ScannerBNDrawerFragment, text: String) =
        (scanner as QRCodeReaderView.OnQRCodeReadListener).onQRCodeRead(text, arrayOf())

    /** The pick-up dialog until the box has let the power bank go and the session started; then OK. */
    private fun pickUp(home: HomeActivity) {
        val get = dialog<GetPowerBankDialogFragment>(home)
        val info = get.requireView().findViewById<TextView>(R.id.tv_info)
        // The first check compares only the fixed leading part of the message, the string
        // formatted with an empty argument. RENTSTARTTIME must also be stored, and the !! throws
        // if the key was never written.
        waitUntil { info.text.startsWith(app.getString(R.string.collect_your_power_bank, "")) && prefs[MyPrefs.Key.RENTSTARTTIME]!!.isNotEmpty() }
        // The OK button gets its listener late, so clicking it before that would do nothing.
        waitUntil { get.requireView().findViewById<View>(R.id.ic_ok).hasOnClickListeners() }
        get.requireView().findViewById<View>(R.id.ic_ok).performClick()
        // Waiting for removal means the next step sees the screen under the dialog, not the
        // dialog.
        waitUntil { !get.isAdded }
    }

    /** A rental started at box CYB100001 of Brew Street Cafe, set up on the server (the box ejects on the polls). */
    private fun rent(coupon: String = ""): String {
        // Starts the rental through the API rather than the scanner, at the box named in the path.
        val id = call("POST", "users/$uid/box/CYB100001/rentals", json("couponCode" to coupon), token).asJsonObject["id"].asString
        // The tests that use this expect the rental started once these three reads are done.
        repeat(3) { call("GET", "rentals/active", token = token) }
        return id
    }

    /** The drawer's Sessions item; its first page, the ongoing session, once loaded. */
    private fun sessions(home: HomeActivity): SessionOngoingFragment {
        home.findViewById<View>(R.id.menu_session).performClick()
        waitUntil { topFragment(home) is SessionsFragment }
        val ongoing = child<SessionOngoingFragment>(topFragment(home)!!)
        // The ongoing page hides its progress view once its load finishes, so its contents are
        // ready to read after this.
        waitUntil { ongoing.requireView().findViewById<View>(R.id.progress).visibility == View.GONE }
        return ongoing
    }

    private fun alert(title: Int): View {
        // Only the latest dialog is checked: it must be showing and contain the given title
        // string, so an older dialog still open does not count.
        waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && find(it.window!!.decorView, app.getString(title)) != null } == true }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /**
     * Each call asks the server again; the tests read fields such as state, boxDeviceId and
     * couponCode from the objects.
     */
    private fun active() = call("GET", "rentals/active", token = token).asJsonArray.map { it.asJsonObject }

    /** Firebase hands the app the push the server sends when a box takes the power bank back. */
    private fun push(event: String, rentalId: String, title: String) = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        .onMessageReceived(RemoteMessage(Bundle().apply {
            // With gcm.n.e set, Firebase treats the gcm.notification keys as the message's
            // notification part, while event and id travel as data keys.
            putString("gcm.n.e", "1"); putString("gcm.notification.title", title); putString("gcm.notification.body", title)
            putString("event", event); putString("id", rentalId)
        }))

    /**
     * first() throws when no posted notification has this title, so calling this alone asserts
     * that it was shown.
     */
    private fun notice(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .first { it.extras.getString(Notification.EXTRA_TITLE) == title }

    @Test
    fun scanningABoxQrRentsAPowerBank() {
        val home = home("9100060001")
        // A link-style code rather than the bare id used elsewhere, so the scanner must take the
        // box id out of it.
        read(scanner(home), "https://cyvazo.com/box?no=CYB100001")
        pickUp(home)
        val dash = topFragment(home)!!.requireView()
        waitUntil { texts(dash).contains("Brew Street Cafe") }
        assertTrue(texts(dash).toString(), texts(dash).contains("Power bank rented from"))
        // While a rental runs, the dashboard keeps its scan button disabled.
        assertFalse(home.findViewById<View>(R.id.frg_home_scan_ll).isEnabled)
        // Pairing state and box lets one assertion report both values.
        assertEquals("started" to "CYB100001", active()[0].let { it["state"].asString to it["boxDeviceId"].asString })
    }

    @Test
    fun typingTheBoxCodeRentsAndAnUnknownBoxIsRefused() {
        val home = home("9100060002")
        // Each typed code reopens the scanner and its manual-entry dialog; the dialog is returned
        // so the first case can search its own window.
        fun typed(code: String): ScanManuallyDialogFragment {
            scanner(home).requireView().findViewById<View>(R.id.manually).performClick()
            val d = dialog<ScanManuallyDialogFragment>(home)
            d.requireView().findViewById<EditText>(R.id.powerbox_id_input_edittext).setText(code)
            d.requireView().findViewById<View>(R.id.submit).performClick()
            return d
        }
        // Too short for a box id: the dialog shows its own invalid-id message and is then
        // dismissed by hand.
        val d = typed("CYB-1")
        waitUntil { find(d.dialog!!.window!!.decorView, app.getString(R.string.please_enter_valid_cyvazo_box_id)) != null }
        d.dismiss()
        // Well formed but unknown to the server, so the refusal shows on the screen rather than as
        // the dialog's validation.
        typed("CYB999999")
        waitUntil { screenTexts(home).contains(app.getString(R.string.invalid_cyvazo_box_message)) }
        // A second known box, so the final check proves the rental went to the typed box and not
        // to the one other tests use.
        typed("CYB200001")
        pickUp(home)
        assertEquals("CYB200001", active()[0]["boxDeviceId"].asString)
    }

    @Test
    fun aNewUserIsSentToTheFirstTimePlanAndThenToTheScanner() {
        // No deposit and an empty wallet send the scan button to the first-time plan screen
        // instead of the scanner.
        val home = home("9100060003", deposit = false, wallet = 0)
        home.findViewById<View>(R.id.frg_home_scan_ll).performClick()
        val plan = started(home, FirstTimeUserPlanAct::class.java)
        // Hands home the plan screen's result by hand, as Robolectric does not run the started
        // activity; the scanner is then expected under the top fragment.
        shadowOf(home).receiveResult(plan, 49, null)
        child<ScannerBNDrawerFragment>(topFragment(home)!!)
    }

    @Test
    fun withoutBalanceTheRentAsksForARecharge() {
        val home = home("9100060004", wallet = 0)
        // The deposit is paid but the wallet is empty, so the refusal is for balance.
        read(scanner(home), "CYB100001")
        waitUntil { screenTexts(home).contains(app.getString(R.string.insufficient_balance)) }
        // The recharge button in the low-balance dialog must lead to the recharge fragment.
        tap(alert(R.string.low_balance), app.getString(R.string.recharge))
        waitUntil { topFragment(home) is RechargeFragment }
    }

    @Test
    fun withoutDepositTheScanAsksForItAndRentsOncePaid() {
        val home = home("9100060005", deposit = false, wallet = 100)
        read(scanner(home), "CYB100001")
        // Paying from this alert starts the deposit screen.
        tap(alert(R.string.security_deposit_required), app.getString(R.string.pay))
        val deposit = started(home, CyvazoGoodiesServiceAct::class.java)
        // The deposit screen's payment: paid, the wallet fetched again, RESULT_OK; the scan is replayed.
        pay(299)
        // getWallet reloads the balances, so SECURITYDEPOSIT in preferences reflects the payment
        // before the result arrives.
        home.getWallet()
        waitUntil { prefs.getInt(MyPrefs.Key.SECURITYDEPOSIT) == 299 }
        // Handed back only after the stored deposit reads 299, since the replayed scan must find
        // it paid.
        shadowOf(home).receiveResult(deposit, Activity.RESULT_OK, Intent())
        pickUp(home)
        assertEquals("started", active()[0]["state"].asString)
    }

    @Test
    fun theSessionScreenScanAsksForTheDepositTheServerWants() {
        val home = home("9100060006", deposit = false, wallet = 100)
        val ongoing = sessions(home)
        // The session screen has its own scan button; its scanner is a child of the ongoing page,
        // not of the dashboard.
        ongoing.requireView().findViewById<View>(R.id.scan).performClick()
        read(child(ongoing), "CYB100001")
        tap(alert(R.string.security_deposit_required), app.getString(R.string.pay))
        started(home, CyvazoGoodiesServiceAct::class.java)
    }

    @Test
    fun aCouponAppliedInTheScannerGoesWithTheRent() {
        val home = home("9100060007")
        val scanner = scanner(home)
        scanner.requireView().findViewById<View>(R.id.coupon_main).performClick()
        // Robolectric records the start without running it, so the test launches CouponApplyAct
        // itself with the recorded intent.
        val coupons = launch(CouponApplyAct::class.java, started(home, CouponApplyAct::class.java))
        coupons.findViewById<EditText>(R.id.edt_enter_coupon).setText("OLDNEWS")
        coupons.findViewById<View>(R.id.tv_apply_coupon).performClick()
        // An unknown coupon shows the invalid message and leaves the screen open.
        waitUntil { screenTexts(coupons).contains(app.getString(R.string.invalid_coupon)) }
        tap(coupons.findViewById(R.id.coupon_list), "WELCOME50")
        waitUntil { coupons.isFinishing }
        // No result is passed back here. Pausing and resuming home lets the scanner show the code
        // held in its static field.
        built[0].pause().resume()
        waitUntil { scanner.requireView().findViewById<TextView>(R.id.tv_couponCode).let { it.isShown && it.text == "WELCOME50" } }
        read(scanner, "CYB100001")
        pickUp(home)
        // The server stored the chosen coupon with the rental.
        assertEquals("WELCOME50", active()[0]["couponCode"].asString)
    }

    @Test
    fun theRunningSessionShowsTimeStoreAndCoupon() {
        val home = home("9100060008") { rent("WELCOME50") }
        waitUntil { texts(topFragment(home)!!.requireView()).contains("Brew Street Cafe") }
        val v = sessions(home).requireView()
        waitUntil { v.findViewById<View>(R.id.session_ongoing_timer).isShown }
        val shown = texts(v)
        assertTrue(shown.toString(), shown.containsAll(listOf("Power bank rented from", "Brew Street Cafe", "WELCOME50")))
        // The hours read 00 because the rental has only just started.
        assertEquals("00", v.findViewById<TextView>(R.id.tv_hour).text)
        assertTrue(v.findViewById<TextView>(R.id.tv_apply_code).text.startsWith(app.getString(R.string.coupon_applied)))
    }

    @Test
    fun aCouponCanBeAppliedToTheRunningRental() {
        val home = home("9100060009")
        rent()
        val v = sessions(home).requireView()
        waitUntil { v.findViewById<View>(R.id.session_ongoing_timer).isShown }
        v.findViewById<View>(R.id.coupon_main).performClick()
        val intent = started(home, CouponApplyAct::class.java)
        val coupons = launch(CouponApplyAct::class.java, intent)
        coupons.findViewById<EditText>(R.id.edt_enter_coupon).setText("HALFOFF")
        coupons.findViewById<View>(R.id.tv_apply_coupon).performClick()
        waitUntil { coupons.isFinishing }
        // Unlike the scanner case, the coupon screen's result code and intent are handed to home
        // by hand, as if the screen had returned them.
        shadowOf(home).receiveResult(intent, shadowOf(coupons).resultCode, shadowOf(coupons).resultIntent)
        waitUntil { v.findViewById<TextView>(R.id.tv_couponCode).text == "HALFOFF" }
        assertEquals("HALFOFF", active()[0]["couponCode"].asString)
    }

    @Test
    fun theReturnEndsTheSessionAndAsksForARating() {
        val home = home("9100060010")
        val id = rent()
        val ongoing = sessions(home).requireView()
        waitUntil { ongoing.findViewById<View>(R.id.session_ongoing_timer).isShown }
        // The server ends the rental before the push arrives, so any reload after the push finds
        // no active rental.
        server.completeRental(uid)
        push("rental_completed", id, "Power bank returned")
        notice("Power bank returned")
        waitUntil { ongoing.findViewById<View>(R.id.session_container_empty).isShown }
        started(home, GetReviewActivity::class.java)
        // The next rental: a tap on a notification while it runs opens home with the rental still shown.
        val next = rent()
        push("rental_started", next, "Power bank rented")
        // Opens a second home with the intent the notification would send when tapped, taken from
        // its PendingIntent.
        val tapped = launch(HomeActivity::class.java, shadowOf(notice("Power bank rented").contentIntent).savedIntent)
        waitUntil { topFragment(tapped) is DashboardFragment && texts(topFragment(tapped)!!.requireView()).contains("Power bank rented from") }
        assertFalse(tapped.findViewById<View>(R.id.frg_home_scan_ll).isEnabled)
        // Its return comes while the first home has left the session screen for the dashboard.
        home.findViewById<View>(R.id.iv_session_home_btn).performClick()
        waitUntil { topFragment(home) is DashboardFragment && !home.findViewById<View>(R.id.frg_home_scan_ll).isEnabled }
        settle()
        server.completeRental(uid)
        push("rental_completed", next, "Power bank returned")
        // One push must enable scanning again in both homes, the first one and the one opened from
        // the notification.
        waitUntil { home.findViewById<View>(R.id.frg_home_scan_ll).isEnabled && tapped.findViewById<View>(R.id.frg_home_scan_ll).isEnabled }
    }

    @Test
    fun reviewTheSessionAndRateTheStore() {
        val home = home("9100060011")
        val id = rent()
        // Ended before the session screen opens, so that screen finds no running rental and starts
        // the review activity.
        server.completeRental(uid)
        sessions(home)
        val review = launch(GetReviewActivity::class.java, started(home, GetReviewActivity::class.java))
        review.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        // Picks a feedback option by its text in the review list.
        tap(review.findViewById(R.id.recyclerview), app.getString(R.string.very_useful_and_need_of_hour))
        review.findViewById<View>(R.id.submit).performClick()
        // Submitting the session review opens the store rating sheet inside the review activity.
        waitUntil { review.supportFragmentManager.fragments.any { it is RateStoreBNDFragment && it.view != null } }
        val store = review.supportFragmentManager.fragments.first { it is RateStoreBNDFragment }.requireView()
        assertTrue(texts(store).contains("Brew Street Cafe"))
        store.findViewById<RatingBar>(R.id.rb_store_rating).rating = 4f
        store.findViewById<View>(R.id.tv_btn_submit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.review_submit_success) && review.isFinishing }
        // Asking again after the store rating shows the store review is no longer applicable.
        assertFalse(call("POST", "rentals/$id/store/review", token = token).asJsonObject["applicable"].asBoolean)
        assertTrue(active().isEmpty())
    }

    @Test
    fun historyPagesAndOpensTheDetailWithItsInvoice() {
        val home = home("9100060012", wallet = 400)
        // Twenty-one rentals, each completed before the next starts, so the history holds one more
        // than the first page.
        repeat(21) { call("POST", "users/$uid/box/CYB100001/rentals", json("couponCode" to ""), token); server.completeRental(uid) }
        val ongoing = sessions(home)
        ongoing.requireView().findViewById<View>(R.id.history_tab).performClick()
        val history = child<SessionHistoryFragment>(topFragment(home)!!)
        val list = history.requireView().findViewById<RecyclerView>(R.id.history_list)
        // The pager slides to the page as the display draws its frames.
        val pager = topFragment(home)!!.requireView().findViewById<View>(R.id.viewpager)
        waitUntil { pager.computeScroll(); list.isShown && list.childCount > 0 }
        // The first page holds 20 rows; scrolling to the end must load the 21st.
        assertEquals(20, list.adapter!!.itemCount)
        list.scrollBy(0, 100000)
        waitUntil { list.adapter!!.itemCount == 21 }
        list.scrollToPosition(0)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        // Opens the detail of the row at the top of the list.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.session_layout).performClick()
        waitUntil { topFragment(home) is SessionHistoryDetailFragment }
        val v = topFragment(home)!!.requireView()
        waitUntil { v.findViewById<TextView>(R.id.amount).text.isNotEmpty() && v.findViewById<View>(R.id.progress)?.isShown != true }
        // The store's name comes from the names kept on the phone, or else from the server.
        waitUntil { v.findViewById<TextView>(R.id.pick_up_location).text == "Brew Street Cafe" }
        assertTrue(v.findViewById<TextView>(R.id.amount).text.startsWith("11.8"))
        assertTrue(v.findViewById<TextView>(R.id.amount_type).text.toString(), v.findViewById<TextView>(R.id.amount_type).text.contains("CGST"))
    }

    /** A pull to refresh with no network stops its spinner and leaves no row of the old list to tap. */
    @Test
    fun couponsRefreshedOfflineStopTheSpinnerAndLeaveNoOldRows() {
        // Only logged in: no home is launched, and the coupon screen is started directly.
        logIn("9100060271")
        val coupons = launch(CouponApplyAct::class.java)
        val list = coupons.findViewById<RecyclerView>(R.id.coupon_list)
        waitUntil { find(list, "WELCOME50") != null }
        // From here on the app sees no active network.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val swipe = coupons.findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)
        pull(swipe)
        // The spinner must stop and the rows loaded earlier must be gone from the list.
        waitUntil { !swipe.isRefreshing && find(list, "WELCOME50") == null }
    }

    /** A push without an event (an operator's message) is shown like any other. */
    @Test
    fun aPushWithoutAnEventIsShown() {
        logIn("9100062801")
        // Carries no event or id keys, unlike the rental pushes built by push().
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.notification.title", "Weekend offer"); putString("gcm.notification.body", "Half off")
        }))
        notice("Weekend offer")
    }

    /** A pull to refresh empties the history at once: a scroll before the answer binds no row that has gone. */
    @Test
    fun historyScrolledWhileItRefreshes() {
        val home = home("9100062802", wallet = 400)
        repeat(12) { call("POST", "users/$uid/box/CYB100001/rentals", json("couponCode" to ""), token); server.completeRental(uid) }
        sessions(home).requireView().findViewById<View>(R.id.history_tab).performClick()
        val history = child<SessionHistoryFragment>(topFragment(home)!!)
        val list = history.requireView().findViewById<RecyclerView>(R.id.history_list)
        val pager = topFragment(home)!!.requireView().findViewById<View>(R.id.viewpager)
        waitUntil { pager.computeScroll(); list.isShown && list.childCount > 0 }
        // Fewer than 12 rows are on screen, so the scroll below has to bind rows further down.
        assertTrue(list.childCount < 12)
        // The refresh is triggered on the listener directly, and the scroll follows at once,
        // before the answer arrives.
        history.onRefreshListener.onRefresh()
        list.scrollBy(0, 100000)
        // All 12 rows must come back after the refresh.
        waitUntil { list.adapter!!.itemCount == 12 }
    }

    /** However often the session screen was resumed, a return push reloads its session once. */
    @Test
    fun aReturnPushReloadsTheSessionOnceAfterResumes() {
        val home = home("9100062803")
        val id = rent()
        val ongoing = sessions(home).requireView()
        waitUntil { ongoing.findViewById<View>(R.id.session_ongoing_timer).isShown }
        // Two pause and resume cycles of home, which the push must not turn into extra session
        // loads.
        repeat(2) { built[0].pause().resume() }
        settle()
        // Counts the calls APICallImpl recorded under the fragment's simple name; the !! throw if
        // nothing was recorded.
        fun loads() = APICallImpl.calls!![SessionOngoingFragment::class.java.simpleName]!!.size
        val before = loads()
        server.completeRental(uid)
        push("rental_completed", id, "Power bank returned")
        waitUntil { ongoing.findViewById<View>(R.id.session_container_empty).isShown }
        // Exactly one new load after the push, however many resumes came before.
        assertEquals(1, loads() - before)
    }

    /** The running session's issue form, closed before the server has named the power bank it asked about. */
    @Test
    fun theSessionsIssueFormClosedBeforeItsPowerBankIsNamed() {
        val home = home("9100060013")
        rent()
        val ongoing = sessions(home)
        waitUntil { ongoing.requireView().findViewById<View>(R.id.session_ongoing_timer).isShown }
        ongoing.requireView().findViewById<View>(R.id.tv_report_ongoing_session).performClick()
        val fm = ongoing.parentFragmentManager
        fm.executePendingTransactions()
        // The form is added to the page's parent manager under the tag dialog; running pending
        // transactions first makes it findable now.
        val form = fm.findFragmentByTag("dialog") as DialogFragment
        // The progress view shows while the server has not yet named the power bank.
        assertEquals(View.VISIBLE, form.requireView().findViewById<View>(R.id.progress).visibility)
        form.dismiss()
        fm.executePendingTransactions()
        // Lets the late answer arrive after the form closed; the form must stay removed.
        settle()
        assertFalse(form.isAdded)
    }
}
