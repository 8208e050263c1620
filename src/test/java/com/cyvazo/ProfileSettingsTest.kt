/*
 * Exercises the settings hub, profile, ID proof, refer, badges, more, web, QR and merchant screens
 * through HomeActivity under Robolectric, against the base class's test server. Each test logs in
 * with its own mobile number into login, which uid and token read, then opens HomeActivity with
 * home or homeNow. Activities started through launch are recorded in built and ended after each
 * test in reverse order. await reaches the top fragment, sheet reaches a host's child dialog, and
 * started, answerCamera and answerPermissions take the app's outgoing intents and reply as the
 * system would. Results are checked on screen and through server calls that use the same token.
 */
package com.cyvazo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.cyvazo.activities.dialogfragment.AlertBNDrawerFragment
import com.cyvazo.activities.dialogfragment.BeMerchantDialogFragment
import com.cyvazo.activities.dialogfragment.ItemPickerBNDrawerFragment
import com.cyvazo.activities.dialogfragment.PhotoPickBNDrawerFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.dashboard.DashboardFragment
import com.cyvazo.activities.home.wallet.WalletFragment
import com.cyvazo.activities.home.settings.BadgesFragment
import com.cyvazo.activities.home.settings.ReferFragment
import com.cyvazo.activities.home.settings.SettingsFragment
import com.cyvazo.activities.home.settings.SettingsMoreFragment
import com.cyvazo.activities.home.settings.ViewQrAct
import com.cyvazo.activities.home.settings.WebFragment
import com.cyvazo.activities.home.settings.profile.ProfileEditFragment
import com.cyvazo.activities.home.settings.profile.ProfileFragment
import com.cyvazo.activities.home.settings.profile.ProfileIDFragment
import com.cyvazo.activities.imageslider.ImageSliderAct
import com.cyvazo.activities.splash.SplashActivity
import com.cyvazo.activities.splash.login.ForgotPasswordFragment
import com.cyvazo.activities.splash.login.ForgotPasswordPinFragment
import com.cyvazo.activities.splash.login.LoginNumberFragment
import com.cyvazo.activities.splash.login.LoginPasswordFragment
import com.cyvazo.activities.web.LinksWebViewAct
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.google.gson.JsonObject
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Settings hub, profile, ID proof, refer, badges, more, web pages, QR and become-a-merchant, through HomeActivity. */
class ProfileSettingsTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by home(), or directly by a test that must upload before the home screen opens. uid and
     * token read it, so touching them first throws UninitializedPropertyAccessException.
     */
    private lateinit var login: JsonObject
    private val uid get() = login["data"].asJsonObject["user"].asJsonObject["id"].asString
    private val token get() = login["data"].asJsonObject["token"].asString

    /**
     * Every controller that launch builds, in start order, so endActivities can end each of them.
     */
    private val built = ArrayList<ActivityController<*>>()

    private fun <A : Activity> launch(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).also { built.add(it) }.setup().get()

    /** The activities go as Android ends them (their calls are cancelled). */
    @After
    fun endActivities() {
        // Reversed, so activities started later end before the ones that started them. runCatching
        // stops one controller that throws from skipping the rest.
        built.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    private fun home(mobile: String): HomeActivity {
        login = logIn(mobile)
        // Logs in first so the activity reads a saved session, then hands off to homeNow.
        return homeNow()
    }

    private fun homeNow(): HomeActivity {
        val home = launch(HomeActivity::class.java)
        waitUntil { topFragment(home) is DashboardFragment }
        // Empties the queue of intents that home startup fired, so later started() calls see only
        // the intents the test itself causes.
        while (shadowOf(home).nextStartedActivity != null) continue
        return home
    }

    /**
     * Reified so the type check works inside the lambda; it waits for T to be on top, then casts
     * the same top fragment.
     */
    private inline fun <reified T : Fragment> await(home: HomeActivity): T {
        waitUntil { topFragment(home) is T }
        return topFragment(home) as T
    }

    private inline fun <reified T : DialogFragment> sheet(host: Fragment): T {
        // A dialog counts only once it is attached to host's child manager and has a view, so
        // callers can call requireView right away.
        waitUntil { host.childFragmentManager.fragments.any { it is T && it.view != null } }
        return host.childFragmentManager.fragments.first { it is T } as T
    }

    /**
     * Accepts either an EditText or a row layout that wraps one under
     * row_inputlayout_text_input_edittext. The safe cast gives null for any other view, which
     * routes to the lookup; if the lookup finds nothing, setText throws.
     */
    private fun type(field: View, text: String) = (field as? EditText ?: field.findViewById<EditText>(R.id.row_inputlayout_text_input_edittext)).setText(text)

    private fun started(activity: Activity): Intent {
        var next: Intent? = null
        // Each call takes the next intent off the shadow's queue, so two calls in a row return two
        // different intents.
        waitUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /** The camera answers the request the photo sheet made with a picture. */
    private fun answerCamera(activity: Activity) {
        var req: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // Intents started for a result are taken off in order until one is an image capture; any
        // taken before it are dropped.
        waitUntil { req = shadowOf(activity).nextStartedActivityForResult; req?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // The reply puts an 80 by 60 bitmap in the data extra, the way a camera app returns a
        // thumbnail when given no output path.
        shadowOf(activity).receiveResult(req!!.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)))
    }

    private fun takePhoto(home: HomeActivity, host: Fragment) {
        // The permission is granted before the tap, so the sheet's camera row can go on to the
        // capture request that answerCamera waits for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        sheet<PhotoPickBNDrawerFragment>(host).requireView().findViewById<View>(R.id.camera).performClick()
        answerCamera(home)
    }

    /** Uploads a small PNG as this user's asset over HTTP, as the app's upload screens send one. */
    private fun uploadPng(fileName: String, title: String, type: String) {
        // The file part is an eight-byte body sent as image/png, the form part the upload endpoint
        // reads.
        val file = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("image/png"), ByteArray(8))).build()
        // Title, type and parent go in the query string with the user's token. The response is
        // closed unread, so a failed upload shows up only in later asserts.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "uploads?title=$title&type=$type&parent=USER&parentId=$uid")
            .header("Authorization", "Bearer $token").post(file).build()).execute().close()
    }

    private fun settings(home: HomeActivity): SettingsFragment {
        home.findViewById<View>(R.id.menu_settings).performClick()
        return await(home)
    }

    @Test
    fun settingsHubChangesThePassword() {
        val home = home("9000090001")
        tap(settings(home).requireView(), "Change password")
        val forgot = await<ForgotPasswordFragment>(home)
        // The reset form opens filled with the logged-in number.
        assertEquals("9000090001", forgot.requireView().findViewById<EditText>(R.id.phone_number_field).text.toString())
        forgot.requireView().findViewById<TextView>(R.id.getstarted).apply { assertEquals("Change", text) }.performClick()
        val pin = await<ForgotPasswordPinFragment>(home)
        // The code is looked up under the number with its country prefix; the test waits until the
        // server has one before typing it.
        waitUntil { server.lastOtp("+919000090001") != null }
        type(pin.requireView().findViewById(R.id.otp_field), server.lastOtp("+919000090001"))
        type(pin.requireView().findViewById(R.id.password_field), "newpass9")
        pin.requireView().findViewById<View>(R.id.getstarted).performClick()
        // The reset ended this login on the server: the phone's session ends too, on the number screen.
        val splash = started(home)
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        // Reset clears ISLOGIN before the splash screen starts.
        assertFalse(MyPrefsImpl(app).getBoolean(MyPrefs.Key.ISLOGIN))
        val next = launch(SplashActivity::class.java, splash)
        waitUntil { topFragment(next) is LoginNumberFragment }
        // The assert message carries every text on the screen, so a failure shows what was
        // displayed instead of the access-denied check alone.
        assertFalse(screenTexts(next).toString(), screenTexts(next).contains(app.getString(R.string.access_denied)))
        type(topFragment(next)!!.requireView().findViewById(R.id.phone_number_field), "9000090001")
        topFragment(next)!!.requireView().findViewById<CheckBox>(R.id.ckbx_terms_condition).isChecked = true
        topFragment(next)!!.requireView().findViewById<View>(R.id.getstarted).performClick()
        waitUntil { topFragment(next) is LoginPasswordFragment }
        type(topFragment(next)!!.requireView().findViewById(R.id.password_field), "newpass9")
        topFragment(next)!!.requireView().findViewById<View>(R.id.signin).performClick()
        // Signing in with the new password reaches HomeActivity and sets ISLOGIN again, which
        // proves the reset took effect on the server.
        assertEquals(HomeActivity::class.java.name, started(next).component!!.className)
        assertTrue(MyPrefsImpl(app).getBoolean(MyPrefs.Key.ISLOGIN))
    }

    @Test
    fun settingsHubLogsOutAfterConfirming() {
        val home = home("9000090002")
        val hub = settings(home)
        tap(hub.requireView(), "Log out")
        val confirm = sheet<AlertBNDrawerFragment>(hub)
        // Two taps on "Log out": the first opens the confirm sheet, the second is the sheet's own
        // button.
        tap(confirm.requireView(), "Log out")
        val splash = started(home)
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        waitUntil { home.isFinishing }
        assertFalse(MyPrefsImpl(app).getBoolean(MyPrefs.Key.ISLOGIN))
        val me = call("GET", "users/$uid", token = token)
        // A token the server still accepted would return a user with an id; a missing id shows
        // that the logout ended the session on the server.
        assertTrue("the old token still works: $me", me.asJsonObject["id"] == null)
        // A logout the user asked for lands on the number screen, without the forced logout's "access denied".
        val next = launch(SplashActivity::class.java, splash)
        waitUntil { topFragment(next) is LoginNumberFragment }
        assertFalse(screenTexts(next).toString(), screenTexts(next).contains(app.getString(R.string.access_denied)))
    }

    @Test
    fun viewProfileShowsDetailsAndIdProofs() {
        // Logs in without opening home, so both uploads exist before the profile screen first
        // loads.
        login = logIn("9000090003")
        // Both sides of an Aadhaar card, uploaded as the ID proof screen uploads them
        repeat(2) { uploadPng("side.png", "123412341234", "AADHAR_CARD") }
        val home = homeNow()
        home.findViewById<View>(R.id.profile).performClick()
        val profile = await<ProfileFragment>(home)
        waitUntil { profile.requireView().findViewById<View>(R.id.progress).visibility == View.GONE }
        val shown = texts(profile.requireView())
        // The message lists every shown text, so a missing value can be seen at once.
        assertTrue(shown.toString(), shown.containsAll(listOf("Asha Rao", "asha9000090003@mail.test", "Aadhar Card", "123412341234", "+1")))
        assertTrue(shown.toString(), shown.any { it.replace(" ", "").endsWith("9000090003") })
        assertEquals("Profile", home.findViewById<TextView>(R.id.toolbar_title).text)
        profile.requireView().findViewById<View>(R.id.proof_image).performClick()
        val viewer = started(home)
        assertEquals(ImageSliderAct::class.java.name, viewer.component!!.className)
        // Both uploaded sides reach the viewer as two paths, together with the token it needs to
        // fetch them.
        assertEquals(2, viewer.getStringArrayListExtra(ImageSliderAct.IMAGEPATHKEY)!!.size)
        assertEquals(token, viewer.getStringExtra(ImageSliderAct.AUTH_KEY))
    }

    @Test
    fun editProfileWithACroppedPhoto() {
        val home = home("9000090004")
        home.findViewById<View>(R.id.profile).performClick()
        await<ProfileFragment>(home).requireView().findViewById<View>(R.id.edit).performClick()
        val edit = await<ProfileEditFragment>(home)
        val save = edit.requireView().findViewById<TextView>(R.id.save)
        // Save stays disabled until a field changes.
        assertFalse(save.isEnabled)
        // A two-word first name; the saved user must come back with the name split at the space
        // into first and last name.
        type(edit.requireView().findViewById(R.id.firstname), "Asha Devi")
        assertTrue(save.isEnabled)
        edit.requireView().findViewById<View>(R.id.edit).performClick()
        takePhoto(home, edit)
        val pick = sheet<PhotoPickBNDrawerFragment>(edit)
        // The sheet's toolbar becomes visible once the taken picture is ready, and its save hands
        // the image back to the edit screen.
        waitUntil { pick.requireView().findViewById<View>(R.id.toolbar).visibility == View.VISIBLE }
        pick.requireView().findViewById<View>(R.id.save).performClick()
        waitUntil { edit.imagePath.isNotEmpty() }
        save.performClick()
        val profile = await<ProfileFragment>(home)
        waitUntil { texts(profile.requireView()).contains("Asha Devi") }
        val user = call("GET", "users/$uid", token = token).asJsonObject
        assertEquals("Asha" to "Devi", user["firstName"].asString to user["lastName"].asString)
        val assets = call("GET", "assets?parent=USER&pid=$uid", token = token).asJsonArray
        // Only one PROFILE asset may exist after the save, and its id is what the app keeps in
        // PROFILEID.
        assertEquals(listOf("PROFILE"), assets.map { it.asJsonObject["type"].asString })
        assertEquals(assets[0].asJsonObject["id"].asString, MyPrefsImpl(app).get(MyPrefs.Key.PROFILEID))
    }

    /** The system's permission screen hands back the user's answer to the request [activity] made last. */
    private fun answerPermissions(activity: Activity, allow: Boolean) {
        // Answers the most recent request. The permissions are granted in the app only when allow
        // is set, and the result goes back through the intent the package manager builds for the
        // request. Each entry is 0, which is PERMISSION_GRANTED, or PERMISSION_DENIED.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        if (allow) shadowOf(app).grantPermissions(*asked)
        shadowOf(activity).receiveResult(activity.packageManager.buildRequestPermissionsIntent(asked), Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { if (allow) 0 else PackageManager.PERMISSION_DENIED }))
    }

    /** The camera row asks for the camera alone (no storage from Q on) and waits for the user's answer: a refusal closes the sheet, allowing opens the camera. */
    @Test
    fun photoSheetWaitsForTheCameraPermissionAnswer() {
        val home = home("9000090012")
        answerPermissions(home, false) // the notifications prompt the home screen opens with
        home.findViewById<View>(R.id.profile).performClick()
        await<ProfileFragment>(home).requireView().findViewById<View>(R.id.edit).performClick()
        val edit = await<ProfileEditFragment>(home)
        // The refusal runs first, so the same edit screen must offer the sheet again and, on
        // allowing, open the camera.
        for (allow in listOf(false, true)) {
            edit.requireView().findViewById<View>(R.id.edit).performClick()
            val pick = sheet<PhotoPickBNDrawerFragment>(edit)
            // The previous request is kept so that a new one can be told apart by identity.
            val before = shadowOf(home).lastRequestedPermission
            pick.requireView().findViewById<View>(R.id.camera).performClick()
            waitUntil { shadowOf(home).lastRequestedPermission !== before }
            // Only the camera is asked for.
            assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
            // Two seconds pass with no answer and the sheet must still be showing, so it waits for
            // the user instead of giving up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(pick.isAdded && pick.dialog!!.isShowing)
            answerPermissions(home, allow)
            if (allow) answerCamera(home) else waitUntil { !pick.isAdded }
        }
    }

    @Test
    fun uploadAnIdProof() {
        val home = home("9000090005")
        home.findViewById<View>(R.id.profile).performClick()
        val profile = await<ProfileFragment>(home)
        profile.requireView().findViewById<View>(R.id.add_proof).performClick()
        val id = await<ProfileIDFragment>(home)
        val v = id.requireView()
        // Aadhaar takes both sides; the viewer opens on the side tapped.
        v.findViewById<View>(R.id.image1).performClick(); takePhoto(home, id)
        // The second side's slot appears only after the first side has a path.
        waitUntil { id.imagePath1.isNotEmpty() && v.findViewById<View>(R.id.image2).isShown }
        v.findViewById<View>(R.id.image2).performClick(); takePhoto(home, id)
        waitUntil { id.imagePath2.isNotEmpty() }
        v.findViewById<View>(R.id.image2).performClick()
        val shown = launch(ImageSliderAct::class.java, started(home))
        // The viewer opens on index 1, the side that was tapped.
        assertEquals(1, shown.findViewById<ViewPager>(R.id.vp_image_slider).currentItem)
        // Deleting side one, once confirmed, moves side two into its place.
        val second = id.imagePath2
        v.findViewById<View>(R.id.image1delete).performClick()
        tap(sheet<AlertBNDrawerFragment>(id).requireView(), app.getString(R.string.delete))
        // Side two's path has moved into slot one and slot two is empty.
        waitUntil { id.imagePath1 == second && id.imagePath2.isEmpty() }
        // A number of the wrong length is refused.
        type(v.findViewById(R.id.id_proof_number), "12345")
        // Save is enabled for a five-digit number, so the length check runs on the press and its
        // error shows in the form.
        assertTrue(v.findViewById<View>(R.id.save).isEnabled)
        v.findViewById<View>(R.id.save).performClick()
        assertTrue(texts(v).toString(), texts(v).contains("Please enter a valid Aadhar Number"))
        // PAN takes one image and a 10-character number.
        v.findViewById<View>(R.id.id_proof).performClick()
        tap(sheet<ItemPickerBNDrawerFragment>(id).requireView(), "PAN Card")
        // The type changes only once the picker's choice has reached the fragment's proof field.
        waitUntil { id.proof == Proof.PAN_CARD }
        // One-sided types hide the second image slot.
        assertFalse(v.findViewById<View>(R.id.image2).isShown)
        type(v.findViewById(R.id.id_proof_number), "ABCDE1234F")
        v.findViewById<View>(R.id.save).performClick()
        waitUntil { topFragment(home) is ProfileFragment }
        val assets = call("GET", "assets?parent=USER&pid=$uid", token = token).asJsonArray.map { it.asJsonObject }
        // The server ends up holding only the one-sided proof, with its number as the asset title.
        assertEquals(listOf("PAN_CARD" to "ABCDE1234F"), assets.map { it["type"].asString to it["title"].asString })
        waitUntil { texts(profile.requireView()).containsAll(listOf("PAN Card", "ABCDE1234F")) }
    }

    @Test
    fun referAFriendSharesCodeAndLink() {
        val home = home("9000090006")
        home.findViewById<View>(R.id.referral).performClick()
        val refer = await<ReferFragment>(home)
        val user = login["data"].asJsonObject["user"].asJsonObject
        val code = user["referralCode"].asString
        assertEquals(code, refer.requireView().findViewById<TextView>(R.id.code).text)
        refer.requireView().findViewById<View>(R.id.invite).performClick()
        // Sharing goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
        val share = started(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The message is built from the user's full name, the dynamic referral link and the code,
        // in the order refer_message takes them.
        assertEquals(app.getString(R.string.refer_message, "Asha Rao", user["dynamicReferralLink"].asString, code), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun badgesShowTheUserAndTheList() {
        val home = home("9000090007")
        tap(settings(home).requireView(), "Badges")
        val badges = await<BadgesFragment>(home)
        waitUntil { texts(badges.requireView()).contains("LeadFoot") }
        assertTrue(texts(badges.requireView()).containsAll(listOf("Asha Rao", "You have Signup Successfully", "Unlocked")))
        // The list is expected to hold exactly four badges.
        assertEquals(4, badges.requireView().findViewById<RecyclerView>(R.id.badge_list).adapter!!.itemCount)
    }

    @Test
    fun settingsMoreOpensPagesMailShareAndRate() {
        val home = home("9000090008")
        tap(settings(home).requireView(), "More")
        val more = await<SettingsMoreFragment>(home).requireView()
        // About Us starts LinksWebViewAct, which the test launches from that intent to check its
        // title and the URL loaded.
        tap(more, app.getString(R.string.about_us))
        val about = started(home)
        val page = launch(LinksWebViewAct::class.java, about)
        assertEquals(app.getString(R.string.about_us), page.findViewById<TextView>(R.id.tv_title).text)
        assertEquals(app.getString(R.string.about_us_link), shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        tap(more, app.getString(R.string.contact_us))
        // Contact goes through a chooser whose inner intent carries a mailto address for the
        // support email.
        assertEquals("mailto:" + app.getString(R.string.support_email), started(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString())
        tap(more, app.getString(R.string.share_app))
        assertTrue(started(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=com.cyvazo"))
        tap(more, app.getString(R.string.rate_app))
        // Rate starts the store page directly, with no chooser around it.
        assertEquals("https://play.google.com/store/apps/details?id=com.cyvazo", started(home).data.toString())
    }

    @Test
    fun helpPageOpensInACustomTab() {
        val home = home("9000090009")
        tap(settings(home).requireView(), app.getString(R.string.help_faqs))
        val tab = started(home)
        assertEquals(Intent.ACTION_VIEW to app.getString(R.string.faq_link), tab.action to tab.data.toString())
        // The customtabs session extra is what makes a view intent open as a custom tab.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        // The page is in the tab; back from it is the hub.
        waitUntil { topFragment(home) is SettingsFragment && home.supportFragmentManager.backStackEntryCount == 0 }
        // The hub's title is back once the tab has opened.
        assertEquals("Settings", home.findViewById<TextView>(R.id.toolbar_title).text)
    }

    @Test
    fun myQrShowsTheReferralLinkFullScreen() {
        val home = home("9000090010")
        tap(settings(home).requireView(), "My QR code")
        val intent = started(home)
        assertEquals(login["data"].asJsonObject["user"].asJsonObject["dynamicReferralLink"].asString, intent.getStringExtra("QRContent"))
        val qr = launch(ViewQrAct::class.java, intent)
        // The QR drawable is set only after the referral link has been rendered.
        waitUntil { qr.findViewById<ImageView>(R.id.iv_qr).drawable != null }
        qr.findViewById<View>(R.id.iv_close).performClick()
        assertTrue(qr.isFinishing)
    }

    @Test
    fun becomeAMerchantChecksTheFormAndSends() {
        val home = home("9000090011")
        home.findViewById<View>(R.id.menu_be_a_merchant).performClick()
        // The merchant form is a dialog fragment added under the tag "dialog".
        waitUntil { home.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        val dialog = home.supportFragmentManager.findFragmentByTag("dialog") as BeMerchantDialogFragment
        val v = dialog.requireView()
        // Errors are looked for in the dialog window's decor view, since they may be drawn outside
        // the fragment's own view.
        val root = dialog.dialog!!.window!!.decorView
        v.findViewById<View>(R.id.submit).performClick()
        // Submitting empty stops at the first error, the missing merchant name.
        waitUntil { texts(root).contains(app.getString(R.string.error_empty_merchant_name)) }
        type(v.findViewById(R.id.edt_merchant_name), "Ravi")
        type(v.findViewById(R.id.phone_number_field), "12345")
        v.findViewById<View>(R.id.submit).performClick()
        // A five-digit number fails as an invalid mobile.
        waitUntil { texts(root).contains(app.getString(R.string.invalid_mobile)) }
        type(v.findViewById(R.id.phone_number_field), "9876543210")
        type(v.findViewById(R.id.edt_business_name), "Ravi Cafe")
        v.findViewById<View>(R.id.submit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.thanks_message_be_merchant) }
        // A valid submit shows the thanks toast and removes the dialog.
        waitUntil { home.supportFragmentManager.findFragmentByTag("dialog") == null }
    }

    /** The profile's email field asks the keyboard for text of the email kind. */
    @Test
    fun editProfileEmailFieldTakesTextAsAnEmailAddress() {
        val home = home("9000090026")
        home.findViewById<View>(R.id.profile).performClick()
        await<ProfileFragment>(home).requireView().findViewById<View>(R.id.edit).performClick()
        val email = await<ProfileEditFragment>(home).requireView().findViewById<View>(R.id.email_address)
            .findViewById<EditText>(R.id.row_inputlayout_text_input_edittext)
        // onCreateInputConnection fills the EditorInfo with the field's input type, just as a
        // keyboard receives it.
        val keyboard = EditorInfo().also { email.onCreateInputConnection(it) }
        // Masked down to class and variation, so extra flags such as no-suggestions don't affect
        // the check.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            keyboard.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION))
    }

    /** Leaving the profile through the menu before its answers is safe; a pull on it ends its spinner once the profile has answered. */
    @Test
    fun profileAnswersAfterLeavingAndAfterAPull() {
        val home = home("9000090013")
        home.findViewById<View>(R.id.profile).performClick()
        // Running pending transactions makes each menu switch take effect at once, so the profile
        // is gone before its requests answer.
        home.supportFragmentManager.executePendingTransactions()
        home.findViewById<View>(R.id.menu_wallet).performClick()
        home.supportFragmentManager.executePendingTransactions()
        settle()
        // Late profile answers must not pull the screen back from the wallet.
        assertTrue(topFragment(home) is WalletFragment)
        home.findViewById<View>(R.id.profile).performClick()
        val profile = await<ProfileFragment>(home)
        waitUntil { profile.requireView().findViewById<View>(R.id.progress).visibility == View.GONE }
        val swipe = profile.requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // The pull refreshes a profile that has already answered once; the spinner must be off
        // after settle.
        pull(swipe)
        settle()
        assertFalse(swipe.isRefreshing)
    }

    /** The system photo picker answers [host]'s gallery row with an image whose address has no file path. */
    private fun pickFromPhotoPicker(home: HomeActivity, host: Fragment) {
        sheet<PhotoPickBNDrawerFragment>(host).requireView().findViewById<View>(R.id.gallery).performClick()
        var req: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // Waits for the system photo picker's intent, skipping any earlier result intents.
        waitUntil { req = shadowOf(home).nextStartedActivityForResult; req?.intent?.action == MediaStore.ACTION_PICK_IMAGES }
        // The reply's data is the URI from pickedDocument, which the app must read without a file
        // path.
        shadowOf(home).receiveResult(req!!.intent, Activity.RESULT_OK, Intent().setData(pickedDocument()))
    }

    /** A photo from the photo picker replaces the profile photo (the new one uploaded, then the old one deleted) and fills an ID proof side. */
    @Test
    fun photosFromThePhotoPicker() {
        login = logIn("9000090014")
        // An existing PROFILE asset is uploaded first, so the save must replace it rather than add
        // a second.
        uploadPng("me.png", "PROFILE", "PROFILE")
        val home = homeNow()
        home.findViewById<View>(R.id.profile).performClick()
        val profile = await<ProfileFragment>(home)
        // PROFILEID is filled only after the profile screen has loaded the existing photo; reading
        // it before then would capture an empty old id.
        waitUntil { MyPrefsImpl(app).get(MyPrefs.Key.PROFILEID).isNotEmpty() }
        val old = MyPrefsImpl(app).get(MyPrefs.Key.PROFILEID)
        profile.requireView().findViewById<View>(R.id.edit).performClick()
        val edit = await<ProfileEditFragment>(home)
        edit.requireView().findViewById<View>(R.id.edit).performClick()
        pickFromPhotoPicker(home, edit)
        waitUntil { edit.imagePath.isNotEmpty() }
        edit.requireView().findViewById<View>(R.id.save).performClick()
        waitUntil { topFragment(home) is ProfileFragment }
        settle()
        val assets = call("GET", "assets?parent=USER&pid=$uid", token = token).asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("PROFILE"), assets.map { it["type"].asString })
        // The one remaining PROFILE asset is the new upload, not the old one.
        assertTrue(assets[0]["id"].asString != old)
        assertEquals(assets[0]["id"].asString, MyPrefsImpl(app).get(MyPrefs.Key.PROFILEID))
        profile.requireView().findViewById<View>(R.id.add_proof).performClick()
        val id = await<ProfileIDFragment>(home)
        id.requireView().findViewById<View>(R.id.image1).performClick()
        pickFromPhotoPicker(home, id)
        // A picked image fills side one, which also reveals side two.
        waitUntil { id.imagePath1.isNotEmpty() && id.requireView().findViewById<View>(R.id.image2).isShown }
    }

    /** A web page screen given no address stays on its blank page. */
    @Test
    fun webPageWithoutAnAddressStaysBlank() {
        val home = home("9000090015")
        // A WebFragment with no arguments, so it has no address to load.
        home.setFragment(WebFragment(), "", true, true)
        val web = await<WebFragment>(home)
        val page = web.requireView().findViewById<WebView>(R.id.webview)
        assertTrue(page.isShown)
        // A null lastLoadedUrl means the web view was never asked to load anything.
        assertEquals(null, shadowOf(page).lastLoadedUrl)
    }

    /** The form closed with its back arrow while its request runs: the answer comes to no form and the home screen carries on. */
    @Test
    fun becomeAMerchantClosedBeforeTheAnswer() {
        val home = home("9000090025")
        home.findViewById<View>(R.id.menu_be_a_merchant).performClick()
        waitUntil { home.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        val dialog = home.supportFragmentManager.findFragmentByTag("dialog") as BeMerchantDialogFragment
        val v = dialog.requireView()
        type(v.findViewById(R.id.edt_merchant_name), "Ravi")
        type(v.findViewById(R.id.phone_number_field), "9876543210")
        type(v.findViewById(R.id.edt_business_name), "Ravi Cafe")
        v.findViewById<View>(R.id.submit).performClick()
        // The back arrow is pressed right after submit, while the request is still running.
        v.findViewById<View>(R.id.ic_back).performClick()
        home.supportFragmentManager.executePendingTransactions() // the form is gone before the answer, as on a phone
        settle()
        assertFalse(dialog.isAdded)
        // The answer reaches no form, so no thanks toast appears and the dashboard stays on top.
        assertFalse(ShadowToast.getTextOfLatestToast() == app.getString(R.string.thanks_message_be_merchant))
        assertTrue(topFragment(home) is DashboardFragment)
    }

    /** The photo sheet closed within the second before the camera is asked for: nothing is asked and the screen carries on. */
    @Test
    fun photoSheetClosedBeforeTheCameraIsAsked() {
        val home = home("9000090027")
        home.findViewById<View>(R.id.profile).performClick()
        await<ProfileFragment>(home).requireView().findViewById<View>(R.id.edit).performClick()
        val edit = await<ProfileEditFragment>(home)
        edit.requireView().findViewById<View>(R.id.edit).performClick()
        val pick = sheet<PhotoPickBNDrawerFragment>(edit)
        pick.requireView().findViewById<View>(R.id.camera).performClick()
        // Cancelled right after the camera tap, before the sheet's delayed request runs.
        pick.dialog!!.cancel()
        // Two seconds cover the delay, so any request still pending would have been made by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(pick.isAdded)
        // No camera permission request may have been made after the sheet closed.
        assertFalse(shadowOf(home).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.CAMERA) == true)
        assertTrue(edit.isVisible)
    }
}
