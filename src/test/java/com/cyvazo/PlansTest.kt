/*
 * Drives the plan, deposit, coupon and tariff screens under Robolectric against a test backend. A
 * test logs in through the API and keeps the token in the token field. It can record payments on
 * the server first, then builds HomeActivity and waits until the payment-sheet check and the
 * deposit-required preference are both true. Screens are reached from the drawer or from settings
 * rows, plan pages are found in the plans ViewPager by the name they show, and bottom sheets are
 * found as child fragments of the fragment that shows them. Activities started for a result are
 * built by hand from the recorded intent, and their result is relayed back with receiveResult.
 */
package com.cyvazo

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cyvazo.activities.addmembers.AddMemberAct
import com.cyvazo.activities.dialogfragment.ScannerBNDrawerFragment
import com.cyvazo.activities.dialogfragment.SelectPaymentMethodBNDFragment
import com.cyvazo.activities.dialogfragment.SubscriptionWalletDeductionBNDFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.settings.SettingsFragment
import com.cyvazo.activities.home.tariff.plans.FirstTimeUserPlanAct
import com.cyvazo.activities.home.tariff.plans.PaymetDetailsFrag
import com.cyvazo.activities.home.tariff.plans.PayPerUseVPFrag
import com.cyvazo.activities.home.tariff.plans.PlansFragment
import com.cyvazo.activities.home.tariff.plans.SoloFamilyVpPlansFrag
import com.cyvazo.activities.home.wallet.securitydeposit.CyvazoGoodiesServiceAct
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.cyvazo.utils.isSelectPaymentDialogVisible
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

class PlansTest : AppTest() {

    /**
     * Login token of the current user. user() sets it and paid() and the direct API calls read it,
     * so user must run before either.
     */
    private var token = ""

    private fun user(mobile: String) {
        token = logIn(mobile)["data"].asJsonObject["token"].asString
    }

    /**
     * With no mobile, the user logged in earlier is reused, so a test can record payments before
     * the activity starts. The wait needs IS_DEPOSIT_REQUIRED to be true, so every user that gets
     * past it still owes the deposit.
     */
    private fun home(mobile: String? = null): HomeActivity {
        mobile?.let { user(it) }
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { isSelectPaymentDialogVisible() && MyPrefsImpl(a).getBoolean(MyPrefs.Key.IS_DEPOSIT_REQUIRED) }
        return a
    }

    /** The device's camera, as the host gives one, and the user's yes to using it. */
    private fun camera() {
        // Declares the camera feature, registers camera 0 and grants CAMERA, so no permission
        // prompt stands in the way of the scanner.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** A payment the user made elsewhere: a MobiKwik session for [type], paid on MobiKwik's side. */
    private fun paid(type: String, planId: String, amount: Int) {
        // The amount goes as a string; markPaid then completes the returned orderId on the
        // server's side, with no app screen involved.
        val body = JsonObject().apply { addProperty("amount", "$amount"); addProperty("paymentType", type); addProperty("planId", planId) }
        server.markPaid(call("POST", "mobikwik-wallet", body, token).asJsonObject["orderId"].asString)
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Skips fragments with no view, whether dismissed or not yet created, and returns null when
     * none is left.
     */
    private inline fun <reified T : Fragment> Fragment.child(): T? =
        childFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.view != null }

    /** Opens settings from the menu and taps one of its rows once it shows. */
    private fun settingsRow(a: HomeActivity, row: Int) {
        a.click(R.id.menu_settings)
        // findViewById returns null until settings is inflated, hence the null-tolerant
        // comparison.
        waitUntil { a.findViewById<View>(row)?.isShown == true }
        a.click(row)
    }

    private fun openPlans(a: HomeActivity): PlansFragment {
        a.click(R.id.menu_plans)
        // Waits for a plan page inside the plans fragment, not only for the fragment itself, so
        // the pager already has pages.
        waitUntil { (topFragment(a) as? PlansFragment)?.child<SoloFamilyVpPlansFrag>() != null }
        return topFragment(a) as PlansFragment
    }

    /** Swipes the plans pager to [index] and gives the plan page named [name] there. */
    private fun page(plans: PlansFragment, index: Int, name: String): SoloFamilyVpPlansFrag {
        // The ViewPager keeps neighbouring pages alive, so several plan pages exist at once; the
        // wanted page is picked by its name text, not by position, and setting currentItem gets
        // the target page created.
        plans.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = index
        var page: SoloFamilyVpPlansFrag? = null
        waitUntil {
            page = plans.childFragmentManager.fragments.filterIsInstance<SoloFamilyVpPlansFrag>()
                .firstOrNull { it.view != null && it.text(R.id.tv_plan_name) == name }
            page != null
        }
        return page!!
    }

    /** The plan pages from subscriptionplans; a subscription coupon is verified, the rest paid through the sheet; the page then shows the plan held. */
    @Test
    fun buysAPlanWithACouponThroughThePaymentSheet() {
        val plans = openPlans(home("9800000811"))
        // Quarterly sits at pager index 1, Annual at 2 and Family Annual at 3.
        var page = page(plans, 1, "Quarterly")
        assertEquals(listOf("Solo", "₹399", "₹499", "Validity : 90 days", "Subscribe"),
            listOf(R.id.tv_plan_type, R.id.tv_plan_price, R.id.tv_plan_amount, R.id.tv_plan_validity, R.id.btn_plan_action).map { page.text(it) })
        assertEquals("Family", page(plans, 3, "Family Annual").text(R.id.tv_plan_type))
        page = page(plans, 1, "Quarterly")
        page.requireView().findViewById<View>(R.id.btn_plan_action).performClick()
        waitUntil { page.child<SubscriptionWalletDeductionBNDFragment>() != null }
        val coupon = page.child<SubscriptionWalletDeductionBNDFragment>()!!
        // SUB100 takes ₹100 off the ₹399 price, so the payment sheet's amount ends in ₹299.
        coupon.requireView().findViewById<EditText>(R.id.edt_enter_coupon).setText("SUB100")
        coupon.requireView().findViewById<View>(R.id.tv_apply_coupon).performClick()
        waitUntil { coupon.requireView().findViewById<View>(R.id.tv_error_success_text).isShown }
        assertEquals("Coupon SUB100 applied: you save ₹100", coupon.text(R.id.tv_error_success_text))
        coupon.requireView().findViewById<View>(R.id.tv_proceed_subscription).performClick()
        waitUntil { page.child<SelectPaymentMethodBNDFragment>() != null }
        val sheet = page.child<SelectPaymentMethodBNDFragment>()!!
        assertTrue(sheet.text(R.id.tv_proceed_subscription).endsWith("₹299"))
        payWithMobikwik(sheet, page.requireActivity())
        // The pager rebuilds its pages after the purchase; a lookup that throws on a page being
        // replaced counts as not yet.
        waitUntil { runCatching { page(plans, 1, "Quarterly").text(R.id.btn_plan_action) == "Subscribed" }.getOrDefault(false) }
        page = page(plans, 1, "Quarterly")
        // A plan the user holds has its action button disabled.
        assertFalse(page.requireView().findViewById<View>(R.id.btn_plan_action).isEnabled)
        assertEquals("Expire in 89 Days", page.text(R.id.tv_plan_expiry))
        // The server must record exactly one subscription, and it must carry the coupon code.
        val sub = call("GET", "users/${MyPrefsImpl(page.requireContext())[MyPrefs.Key.USER_ID]}/subscriptions", token = token).asJsonArray.single().asJsonObject
        assertEquals("SUB100", sub["couponCode"].asString)
    }

    /** An expired subscription record marks nothing as held; the other plans wait for the running one (no upgrade offer). */
    @Test
    fun onlyTheRunningSubscriptionShowsAsHeld() {
        // Both payments are recorded on the server before home starts, so the plans screen loads
        // with them already in place.
        user("9800000812")
        paid("subscription", "plan-quarterly", 399)
        paid("upgrade_subscription", "plan-annual", 999) // ends the quarterly one now
        val plans = openPlans(home())
        assertEquals("Subscribe", page(plans, 1, "Quarterly").text(R.id.btn_plan_action))
        assertEquals("Subscribed", page(plans, 2, "Annual").text(R.id.btn_plan_action))
        val family = page(plans, 3, "Family Annual")
        assertEquals("Subscribe", family.text(R.id.btn_plan_action))
        // The family page reads Subscribe but stays disabled while another plan is running.
        assertFalse(family.requireView().findViewById<View>(R.id.btn_plan_action).isEnabled)
    }

    /** Pay per use: the rates from the tariff; scan asks for the deposit first, and once it is paid the scanner opens. */
    @Test
    fun payPerUseAsksForTheDepositThenOpensTheScanner() {
        val a = home("9800000831")
        camera()
        val ppu = openPlans(a).child<PayPerUseVPFrag>()!!
        // The three rates from the tariff, in the order hour, 24 hours, day.
        assertEquals(listOf("10", "50", "50"), listOf(R.id.tv_amount_upto_hour, R.id.tv_amount_upto_24_hour, R.id.tv_amount_upto_day).map { ppu.text(it) })
        ppu.requireView().findViewById<View>(R.id.tv_paynow).performClick()
        // The positive button of the deposit prompt launches the deposit activity for a result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(CyvazoGoodiesServiceAct::class.java.name, started.intent.component!!.className)
        // Built by hand from the captured intent; its result code and intent are then relayed to
        // home, as on a real return.
        val goodies = Robolectric.buildActivity(CyvazoGoodiesServiceAct::class.java, started.intent).setup().get()
        goodies.click(R.id.tv_active_now)
        waitUntil { goodies.supportFragmentManager.fragments.any { it is SelectPaymentMethodBNDFragment } }
        payWithMobikwik(goodies.supportFragmentManager.fragments.first { it is SelectPaymentMethodBNDFragment }, goodies)
        waitUntil { goodies.isFinishing }
        shadowOf(a).receiveResult(started.intent, shadowOf(goodies).resultCode, shadowOf(goodies).resultIntent)
        // Once the deposit result arrives, the scanner sheet opens as a child of the pay-per-use
        // page.
        waitUntil { ppu.child<ScannerBNDrawerFragment>() != null }
    }

    /** A new user's scan opens the first-time plan; the chosen plan with GST plus the deposit is paid, then the scanner opens (49). */
    @Test
    fun firstTimePlanPaysDepositAndPlanThenOpensTheScanner() {
        val a = home("9800000841")
        camera()
        a.click(R.id.frg_home_scan_ll)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(FirstTimeUserPlanAct::class.java.name, started.intent.component!!.className)
        val ft = Robolectric.buildActivity(FirstTimeUserPlanAct::class.java, started.intent).setup().get()
        val rows = ft.findViewById<RecyclerView>(R.id.plan_recycler)
        // Four plan rows, and row 1 laid out so it can be tapped later.
        waitUntil { rows.adapter?.itemCount == 4 && rows.findViewHolderForAdapterPosition(1) != null }
        fun details() = ft.supportFragmentManager.fragments.filterIsInstance<PaymetDetailsFrag>().firstOrNull { it.isAdded }
        ft.click(R.id.btn_continue_plan)
        waitUntil { true }
        assertEquals(null, details()) // the refundable deposit must be ticked first
        ft.click(R.id.deposit_container)
        ft.click(R.id.text_rental_add_two)
        ft.click(R.id.btn_continue_plan) // pay per use: deposit and a wallet top-up
        waitUntil { details()?.view != null }
        // Pay per use with a 200 top-up: the 299 deposit plus 200 makes a subtotal of 499, with no
        // GST on either, so the total is 499.
        assertEquals(listOf("₹ 200", "₹ 499.00", "₹ 0.00", "₹ 499"), listOf(R.id.tv_wallet_topup_amount, R.id.tv_subtotal_amount,
            R.id.tv_gst_taxes_amount, R.id.tv_total_amount).map { details()!!.text(it) })
        ft.click(R.id.img_back_payment_details)
        waitUntil { details() == null }
        // A fractional top-up is charged rounded up to whole rupees, never less than is owed.
        ft.findViewById<EditText>(R.id.edt_rental_price).setText("37.40")
        ft.click(R.id.btn_continue_plan)
        waitUntil { details()?.view != null }
        assertEquals("₹ 337", details()!!.text(R.id.tv_total_amount))
        ft.click(R.id.img_back_payment_details)
        waitUntil { details() == null }
        // Selecting plan row 1 replaces pay per use.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        ft.click(R.id.btn_continue_plan)
        waitUntil { details()?.view != null }
        val d = details()!!
        // Plan 338.14 plus 18% GST (338.14 × 0.18 = 60.865, shown 60.86) is 399.00. The 299
        // deposit added to the plan gives the subtotal 637.14, and 637.14 + 60.86 gives the total
        // 698.
        assertEquals(listOf("₹ 338.14", "₹ 637.14", "₹ 60.86", "₹ 698"), listOf(R.id.tv_plan_amount, R.id.tv_subtotal_amount,
            R.id.tv_gst_taxes_amount, R.id.tv_total_amount).map { d.text(it) })
        ft.click(R.id.paynow)
        waitUntil { d.child<SelectPaymentMethodBNDFragment>() != null }
        payWithMobikwik(d.child<SelectPaymentMethodBNDFragment>()!!, ft)
        waitUntil { ft.isFinishing }
        // The first-time activity finishes with result code 49, and that code is relayed to home
        // before the scanner opens.
        assertEquals(49, shadowOf(ft).resultCode)
        shadowOf(a).receiveResult(started.intent, 49, shadowOf(ft).resultIntent)
        waitUntil { (topFragment(a) as Fragment).child<ScannerBNDrawerFragment>() != null }
        // On the server, the wallet must hold the 299 deposit and report the user as subscribed.
        val wallet = call("GET", "users/${MyPrefsImpl(a)[MyPrefs.Key.USER_ID]}/wallets", token = token).asJsonObject
        assertEquals(299, wallet["totalSecurityDeposit"].asInt)
        assertTrue(wallet["subscribed"].asBoolean)
    }

    /** Settings, tariffs: the subscribed and the standard rates. */
    @Test
    fun tariffsShowTheSubscribedAndStandardRates() {
        val a = home("9800000851")
        settingsRow(a, R.id.tv_tariffs)
        // The quarterly text starts with ₹ only after the tariff has loaded.
        waitUntil { a.findViewById<TextView>(R.id.tv_quarterly)?.text?.startsWith("₹") == true }
        assertEquals(listOf("₹499 incl. taxes for 3 months", "₹1499 incl. taxes for 12 months", "₹10 + taxes for up to 1 hour"),
            listOf(R.id.tv_quarterly, R.id.tv_annual, R.id.tv_rate_hour).map { a.findViewById<TextView>(it).text.toString() })
    }

    /** Settings, coupons: the valid coupons with code and validity. */
    @Test
    fun couponListShowsTheValidCoupons() {
        val a = home("9800000861")
        settingsRow(a, R.id.tv_coupons)
        waitUntil { a.findViewById<RecyclerView>(R.id.coupon_list)?.adapter?.itemCount ?: 0 > 0 }
        val texts = screenTexts(a)
        // texts.toString() is the failure message, so a failure lists every text on screen.
        assertTrue(texts.toString(), texts.containsAll(listOf("Welcome offer", "WELCOME50", "31 Dec, 2099")))
        assertFalse(texts.contains("OLDNEWS"))
    }

    /** On the held family plan the admin adds a member (AddMemberAct) and removes one; the tiles follow the account. */
    @Test
    fun familyPlanAddsAndRemovesAMember() {
        user("9800000871")
        // The family plan is bought on the server before home starts, so this user already holds
        // it.
        paid("subscription", "plan-family", 1999)
        val a = home()
        val page = page(openPlans(a), 3, "Family Annual")
        val tiles = page.requireView().findViewById<RecyclerView>(R.id.rv_members)
        fun names() = (0 until tiles.childCount).map { (tiles.getChildAt(it).findViewById<TextView>(R.id.tv_contact_name)).text.toString() }
        // At first the tiles are the account holder and an Add tile.
        waitUntil { tiles.childCount == 2 }
        assertEquals(listOf("Asha Rao", "Add"), names())
        tiles.getChildAt(1).findViewById<View>(R.id.iv_add_contact).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        val add = Robolectric.buildActivity(AddMemberAct::class.java, started.intent).setup().get()
        add.findViewById<EditText>(R.id.edt_phone_number).setText("+919800000872")
        add.click(R.id.tv_save)
        waitUntil { add.isFinishing }
        // Only the result code is relayed, with no data intent.
        shadowOf(a).receiveResult(started.intent, shadowOf(add).resultCode, null)
        waitUntil { tiles.childCount == 3 }
        assertEquals(listOf("Asha Rao", "+919800000872", "Add"), names())
        // Removing the member tile at index 1 leaves the holder and Add.
        tiles.getChildAt(1).findViewById<View>(R.id.iv_remove_contact).performClick()
        waitUntil { tiles.childCount == 2 }
        assertEquals(listOf("Asha Rao", "Add"), names())
    }

    /** Settings, coupons: a pull to refresh with no network leaves no row of the old list showing. */
    @Test
    fun couponListRefreshedOfflineShowsNoOldRows() {
        val a = home("9800002701")
        settingsRow(a, R.id.tv_coupons)
        waitUntil { a.findViewById<RecyclerView>(R.id.coupon_list)?.let { find(it, "WELCOME50") } != null }
        // Clearing the active network info makes the app see no connection before the pull.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        pull(a.findViewById(R.id.coupon_list_sl_layout))
        waitUntil { find(a.findViewById(R.id.coupon_list), "WELCOME50") == null }
    }

    /** Settings, coupons: leaving them before their list answers goes back to settings, and the late answer is dropped. */
    @Test
    fun couponsLeftBeforeTheirListAnswers() {
        val a = home("9800002702")
        settingsRow(a, R.id.tv_coupons)
        // Runs the pending transaction so the coupons screen is really on the stack before back is
        // pressed.
        a.supportFragmentManager.executePendingTransactions()
        a.onBackPressed()
        a.supportFragmentManager.executePendingTransactions()
        // settle lets any late answer to the coupon list arrive after the screen is gone; settings
        // must still be on top.
        settle()
        assertTrue(topFragment(a) is SettingsFragment)
    }

    /** The first-time plan opened without a network: the spinner stops and says so. */
    @Test
    fun firstTimePlanWithoutNetworkSaysSo() {
        val a = home("9800002801")
        a.click(R.id.frg_home_scan_ll)
        val started = shadowOf(a).nextStartedActivityForResult
        // The network is removed after the intent is captured but before the activity is built, so
        // the activity's first load finds no connection.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val ft = Robolectric.buildActivity(FirstTimeUserPlanAct::class.java, started.intent).setup().get()
        waitUntil { screenTexts(ft).contains(ft.getString(R.string.no_internet_connection)) }
        assertEquals(View.GONE, ft.findViewById<View>(R.id.progress_first_time_user).visibility)
    }

    /** The coupon sheet dismissed before its coupon has been checked: the answer comes to a closed sheet. */
    @Test
    fun theCouponSheetClosedBeforeItsCouponIsChecked() {
        val page = page(openPlans(home("9800000813")), 1, "Quarterly")
        page.requireView().findViewById<View>(R.id.btn_plan_action).performClick()
        waitUntil { page.child<SubscriptionWalletDeductionBNDFragment>() != null }
        val coupon = page.child<SubscriptionWalletDeductionBNDFragment>()!!
        coupon.requireView().findViewById<EditText>(R.id.edt_enter_coupon).setText("SUB100")
        coupon.requireView().findViewById<View>(R.id.tv_apply_coupon).performClick()
        // Dismissed right after apply, before the coupon check answers; executePendingTransactions
        // removes the sheet now, and settle lets the answer arrive after the sheet is gone.
        coupon.dismiss()
        page.childFragmentManager.executePendingTransactions()
        settle()
        assertFalse(coupon.isAdded)
    }
}
