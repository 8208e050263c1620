/*
 * Drives the cable flows end to end under Robolectric, through HomeActivity and PowerCableAct,
 * against the base class's test server. homeController logs a user in and keeps the token that
 * every later server call uses. It records any prepaid wallet orders as paid, gives the emulated
 * device a camera and camera permission, then starts HomeActivity. Each test scans a cable link
 * through scan and walks the screens that follow. It then checks the shown code against the
 * server's is-active answer and checks the wallet balance. Two tests pause and stop the screen
 * while a request is running, to check that the answer still shows on return.
 */
package com.cyvazo

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvazo.activities.dialogfragment.ScannerBNDrawerFragment
import com.cyvazo.activities.dialogfragment.SelectPaymentMethodBNDFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.dashboard.sharedcable.ActivationCodeCableFrag
import com.cyvazo.activities.home.dashboard.sharedcable.PaymentAfterScanFrag
import com.cyvazo.activities.home.dashboard.sharedcable.SharedCableFrag
import com.cyvazo.activities.powercable.PowerCableAct
import com.cyvazo.activities.powercable.selectplans.VerifyCodeFragment
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.cyvazo.utils.isSelectPaymentDialogVisible
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** Shared cable and power cable: scan a cable, pay, get the code. */
class PowerCableTest : AppTest() {

    /**
     * Bearer token from the latest login. wallet() and every server call in the tests read it, so
     * homeController must run first.
     */
    private var token = ""

    /** A logged-in user who paid [paid] (type to amount) on MobiKwik's side, at home, with a camera. */
    private fun home(mobile: String, vararg paid: Pair<String, Int>): HomeActivity = homeController(mobile, *paid).get()

    /**
     * Builds and sets up HomeActivity but returns the controller, so a test can pause, stop and
     * restart the activity; home() only unwraps it.
     */
    private fun homeController(mobile: String, vararg paid: Pair<String, Int>): ActivityController<HomeActivity> {
        // Login must come before the payments, because the wallet endpoint needs this token.
        token = logIn(mobile)["data"].asJsonObject["token"].asString
        paid.forEach { (type, amount) ->
            val body = JsonObject().apply { addProperty("amount", "$amount"); addProperty("paymentType", type) }
            // Each pair creates an order on the server and marks it paid before the activity
            // starts, so the balances the app loads at startup already include it.
            server.markPaid(call("POST", "mobikwik-wallet", body, token).asJsonObject["orderId"].asString)
        }
        val app = RuntimeEnvironment.getApplication()
        // The camera feature, one camera entry and the runtime camera permission are all set, so
        // the scanner's camera checks pass once the scan row is tapped.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Returns only once the payment dialog is up and IS_DEPOSIT_REQUIRED is saved, so each
        // test starts from a home screen whose startup answers have landed.
        waitUntil { isSelectPaymentDialogVisible() && MyPrefsImpl(a.get()).getBoolean(MyPrefs.Key.IS_DEPOSIT_REQUIRED) }
        return a
    }

    /**
     * Reads the wallet of the user whose id the app saved in preferences, using the current token;
     * tests compare its balance with what the payment flow should leave.
     */
    private fun wallet() = call("GET", "users/${MyPrefsImpl(RuntimeEnvironment.getApplication())[MyPrefs.Key.USER_ID]}/wallets", token = token).asJsonObject
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The dashboard's scanner, open, reads [qr] as the camera's reader would hand it on. */
    private fun scan(a: HomeActivity, qr: String) {
        // The scanner is a child of one of the activity's fragments, so the children of every
        // top-level fragment are searched. A match without a view is not showing yet and is
        // skipped.
        var scanner: ScannerBNDrawerFragment? = null
        waitUntil {
            scanner = a.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<ScannerBNDrawerFragment>().firstOrNull { it.view != null }
            scanner != null
        }
        // Calls the scanner's read callback directly, with an empty array of points, in place of
        // the camera decoding a frame.
        scanner!!.onQRCodeRead(qr, arrayOf())
    }

    /** A cable link without a box number opens PowerCableAct; the chosen plan comes off the wallet and its code shows. */
    @Test
    fun powerCableChoosesAPlanAndShowsTheUnlockCode() {
        val a = home("9800001101", "wallet_recharge" to 100)
        a.findViewById<View>(R.id.frg_home_scan_ll).performClick()
        // A link with productId and no box number is the case that routes to PowerCableAct.
        scan(a, "https://qr.example.com/cable?productId=PC1&deviceId=CAB100001")
        // HomeActivity starts PowerCableAct for a result, but Robolectric does not run it, so the
        // test builds the activity itself from that intent.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(PowerCableAct::class.java.name, started.intent.component!!.className)
        val pc = Robolectric.buildActivity(PowerCableAct::class.java, started.intent).setup().get()
        val rows = pc.findViewById<RecyclerView>(R.id.rv_cable_plans)
        // Both plans must have loaded and the second row must be bound, because
        // findViewHolderForAdapterPosition returns null for a row that is not laid out yet.
        waitUntil { rows.adapter?.itemCount == 2 && rows.findViewHolderForAdapterPosition(1) != null }
        val row = rows.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("90", text(row, R.id.tv_amount))
        row.performClick()
        pc.findViewById<View>(R.id.tv_proceed).performClick()
        waitUntil { pc.supportFragmentManager.fragments.any { it is VerifyCodeFragment && it.view != null } }
        // The expected code is fetched from the server's is-active answer rather than fixed, so
        // the screen must show whatever code the server issued.
        val code = call("GET", "cable/users/is-active", token = token).asJsonObject["passCode"].asString
        assertEquals(code, pc.findViewById<TextView>(R.id.tv_secret_code).text.toString())
        assertEquals("Your cable is unlocked for 3 hours", pc.findViewById<TextView>(R.id.tv_success_message).text.toString())
        assertEquals(25.0, wallet()["balance"].asDouble, 0.0)
    }

    /** Shared cable shows the plan; the scan pays what the wallet lacks (not a fixed 30), then the activation code shows; a second scan shows the same code. */
    @Test
    fun sharedCablePaysTheShortfallAndShowsTheActivationCode() {
        // A deposit of 299 and a wallet of 10, so the 30 plan lacks 20 and the scan must charge
        // exactly that.
        val a = home("9800001111", "security_deposit" to 299, "wallet_recharge" to 10)
        // Scanning before both preference values arrive would price the shortfall against a stale
        // wallet.
        waitUntil { MyPrefsImpl(a).getInt(MyPrefs.Key.SECURITYDEPOSIT) > 0 && MyPrefsImpl(a).getFloat(MyPrefs.Key.WALLET) == 10f }
        a.findViewById<View>(R.id.menu_shared_cable).performClick()
        waitUntil { a.findViewById<View>(R.id.cardButton)?.isShown == true }
        assertEquals(listOf("30", "upto 1 hour."), listOf(R.id.text_cable_price, R.id.text_cable_time).map { text(a.window.decorView, it) })
        a.findViewById<View>(R.id.btn_cable_scan_all).performClick()
        scan(a, "https://qr.example.com/cable?no=CAB500001&deviceId=CAB500001")
        waitUntil { topFragment(a) is PaymentAfterScanFrag }
        val pay = topFragment(a) as PaymentAfterScanFrag
        assertEquals("Payment", text(a.window.decorView, R.id.toolbar_title))
        // Shortfall traced: plan 30 minus wallet 10 gives 20, which the payment screen shows and
        // the sheet's button must end with.
        assertEquals("20", text(pay.requireView(), R.id.txt_payment_amount_after_scan))
        pay.requireView().findViewById<View>(R.id.btn_continue_plan).performClick()
        waitUntil { pay.childFragmentManager.fragments.any { it is SelectPaymentMethodBNDFragment && it.view != null } }
        val sheet = pay.childFragmentManager.fragments.first { it is SelectPaymentMethodBNDFragment }
        assertEquals(true, text(sheet.requireView(), R.id.tv_proceed_subscription).endsWith("₹20"))
        // The inherited payment helper completes the sheet's payment from the host activity.
        payWithMobikwik(sheet, a)
        fun codeSheet() = a.supportFragmentManager.fragments.filterIsInstance<ActivationCodeCableFrag>().firstOrNull { it.view != null }
        waitUntil { codeSheet() != null }
        val code = call("GET", "cable/users/is-active", token = token).asJsonObject["passCode"].asString
        assertEquals(code, text(codeSheet()!!.requireView(), R.id.tv_secret_code))
        // While the code sheet is up, the toolbar title is expected to be cleared.
        assertEquals("", text(a.window.decorView, R.id.toolbar_title))
        // The 10 in the wallet and the 20 paid are both spent on the plan, leaving 0.
        assertEquals(0.0, wallet()["balance"].asDouble, 0.0)
        codeSheet()!!.dismiss()
        waitUntil { codeSheet() == null }
        // A second scan of the same cable must show the same code without charging again, so the
        // balance stays 0.
        a.findViewById<View>(R.id.menu_shared_cable).performClick()
        waitUntil { topFragment(a) is SharedCableFrag && a.findViewById<View>(R.id.cardButton)?.isShown == true }
        a.findViewById<View>(R.id.btn_cable_scan_all).performClick()
        scan(a, "https://qr.example.com/cable?no=CAB500001&deviceId=CAB500001")
        waitUntil { codeSheet() != null }
        assertEquals(code, text(codeSheet()!!.requireView(), R.id.tv_secret_code))
        assertEquals(0.0, wallet()["balance"].asDouble, 0.0)
    }

    /** The code's answer arrives while the screen is in the background; the code shows on return. */
    @Test
    fun powerCableCodeAnsweredInTheBackgroundShowsOnReturn() {
        val a = home("9800002847", "wallet_recharge" to 100)
        a.findViewById<View>(R.id.frg_home_scan_ll).performClick()
        scan(a, "https://qr.example.com/cable?productId=PC1&deviceId=CAB100001")
        val controller = Robolectric.buildActivity(PowerCableAct::class.java, shadowOf(a).nextStartedActivityForResult.intent).setup()
        val pc = controller.get()
        val rows = pc.findViewById<RecyclerView>(R.id.rv_cable_plans)
        waitUntil { rows.adapter?.itemCount == 2 && rows.findViewHolderForAdapterPosition(1) != null }
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        pc.findViewById<View>(R.id.tv_proceed).performClick()
        // Pause and stop put the activity in the background, and settle() runs while it is stopped
        // so the code request can answer there. Restart and resume bring it back, and the code
        // must still appear.
        controller.pause().stop()
        settle()
        controller.restart().resume()
        waitUntil { pc.supportFragmentManager.fragments.any { it is VerifyCodeFragment && it.view != null } }
        val code = call("GET", "cable/users/is-active", token = token).asJsonObject["passCode"].asString
        assertEquals(code, pc.findViewById<TextView>(R.id.tv_secret_code).text.toString())
    }

    /** The scan's answer arrives while the app is in the background; the payment screen shows on return. */
    @Test
    fun sharedCableScanAnsweredInTheBackgroundShowsThePaymentOnReturn() {
        // The controller is kept here, rather than the activity alone, so the home screen itself
        // can be sent to the background mid-scan.
        val controller = homeController("9800002848", "security_deposit" to 299, "wallet_recharge" to 10)
        val a = controller.get()
        waitUntil { MyPrefsImpl(a).getInt(MyPrefs.Key.SECURITYDEPOSIT) > 0 && MyPrefsImpl(a).getFloat(MyPrefs.Key.WALLET) == 10f }
        a.findViewById<View>(R.id.menu_shared_cable).performClick()
        waitUntil { a.findViewById<View>(R.id.cardButton)?.isShown == true }
        a.findViewById<View>(R.id.btn_cable_scan_all).performClick()
        scan(a, "https://qr.example.com/cable?no=CAB500001&deviceId=CAB500001")
        controller.pause().stop()
        settle()
        controller.restart().resume()
        // Passing only requires the payment fragment to reach the top after resume, although the
        // scan's answer came while the activity was stopped.
        waitUntil { topFragment(a) is PaymentAfterScanFrag }
    }
}
