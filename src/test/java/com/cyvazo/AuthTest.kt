/*
 * Drives the app's sign-in and sign-up journeys end to end in Robolectric, against the test server
 * set up by AppTest. Each test launches SplashActivity and works on the fragment on top through
 * small extension helpers, which look up views only in that fragment. It then runs the main looper
 * until the server's answer shows on screen. Users are created straight on the server, and OTP
 * codes are read back from it, so a test does not need to pass through the screens it isn't about.
 * Static state that a test leaves behind, such as the referral code, is cleared after each one.
 */
package com.cyvazo

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.cyvazo.activities.dialogfragment.PhotoPickBNDrawerFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.splash.SplashActivity
import com.cyvazo.activities.splash.entry.WalkThroughFragment
import com.cyvazo.activities.splash.login.ForgotPasswordFragment
import com.cyvazo.activities.splash.login.ForgotPasswordPinFragment
import com.cyvazo.activities.splash.login.LoginNumberFragment
import com.cyvazo.activities.splash.login.LoginPasswordFragment
import com.cyvazo.activities.splash.signup.SignUpFragment
import com.cyvazo.activities.splash.signup.SignUpOTPFragment
import com.cyvazo.activities.web.LinksWebViewAct
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.cyvazo.utils.SHARED_REFERCODE_VALUE
import com.cyvazo.view.EditTextLayout
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class AuthTest : AppTest() {

    /**
     * These are getters, so each use builds a new MyPrefsImpl and reads what the app has stored at
     * that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = MyPrefsImpl(app)

    @After
    fun forgetReferCode() {
        // This value lives for the whole process, and a launch from an invite link can leave a
        // code in it; clearing it keeps later sign-ups in the same JVM free of a referrer.
        SHARED_REFERCODE_VALUE = ""
    }

    /**
     * Android 14 refuses, for an app targeting it, a runtime receiver that doesn't say whether it is exported; Robolectric
     * checks that only when asked (and knows no system broadcasts, so only around the screens that register the SMS one).
     */
    private fun <T> receiverFlagsChecked(steps: () -> T): T {
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        // The finally block clears the property even when a step fails, so the check never stays
        // on for the next test.
        try {
            return steps()
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags")
        }
    }

    private fun launch(intent: Intent = Intent(app, SplashActivity::class.java)) =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    /**
     * Waits until the top visible fragment is a T, then returns it; reified T lets the is-check
     * name the class. Fails through waitUntil's timeout when the screen never appears.
     */
    private inline fun <reified T> SplashActivity.await(): T {
        waitUntil { topFragment(this) is T }
        return topFragment(this) as T
    }

    /** A view of the screen on top (fragments below may still hold views with the same ids). */
    private fun <T : View> SplashActivity.v(id: Int): T = topFragment(this)!!.requireView().findViewById(id)
    private fun SplashActivity.type(id: Int, text: String) = v<EditText>(id).setText(text)
    /**
     * EditTextLayout holds its field under a fixed child id, so the text is set on that inner
     * EditText.
     */
    private fun SplashActivity.typeIn(layout: Int, text: String) =
        v<EditTextLayout>(layout).findViewById<EditText>(R.id.row_inputlayout_text_input_edittext).setText(text)
    private fun SplashActivity.click(id: Int) = v<View>(id).performClick()
    private fun SplashActivity.shows(text: String) = screenTexts(this).any { it.contains(text) }
    /**
     * Peeks instead of taking the next started activity, so the HomeActivity start stays queued
     * for later checks.
     */
    private fun Activity.goesHome() =
        waitUntil { shadowOf(this).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name }

    /**
     * A fresh launch opens on the walk-through, and Skip leads to the number screen. Tests that
     * launch specially pass in their own activity.
     */
    private fun numberScreen(activity: SplashActivity = launch()): SplashActivity {
        activity.await<WalkThroughFragment>()
        activity.click(R.id.skip)
        activity.await<LoginNumberFragment>()
        return activity
    }

    private fun SplashActivity.enterNumber(number: String) {
        type(R.id.phone_number_field, number)
        // The terms box must be ticked before Get started is enabled.
        v<CheckBox>(R.id.ckbx_terms_condition).isChecked = true
        click(R.id.getstarted)
    }

    /** A user the server knows, not logged in on this device. */
    private fun registered(mobile: String, password: String = "secret1") =
        logIn(mobile, password).also { prefs.set(MyPrefs.Key.ISLOGIN, false) }

    /**
     * Shifts each digit by one, mod 10, so every digit differs from the real code: "109" becomes
     * "210".
     */
    private fun wrong(otp: String) = otp.map { '0' + (it - '0' + 1) % 10 }.joinToString("")

    @Test
    fun launchSendsALoggedInUserHome() {
        // logIn leaves ISLOGIN set, so a launch skips the walk-through and goes straight to
        // HomeActivity.
        val login = logIn("9440001101")
        val activity = launch()
        activity.goesHome()
        assertTrue(activity.isFinishing)
        // The token the app's requests send is the one saved at login.
        assertEquals(login["data"].asJsonObject["token"].asString, com.cyvazo.retrofit.WebAPI.TOKEN)
    }

    @Test
    fun walkThroughPagesToTheTariffAndOnToLogin() {
        val activity = launch()
        activity.await<WalkThroughFragment>()
        val pager = activity.v<ViewPager>(R.id.viewpager)
        // The pager has three pages, 0 to 2; Prev goes back one.
        activity.click(R.id.next)
        assertEquals(1, pager.currentItem)
        activity.click(R.id.prev)
        assertEquals(0, pager.currentItem)
        activity.click(R.id.next)
        activity.click(R.id.next)
        assertEquals(2, pager.currentItem)
        // tariffcharges: the cheapest plan (399 for 3 months), the hour and day rates
        waitUntil { activity.shows("₹399") }
        val texts = screenTexts(activity).joinToString("\n")
        assertTrue(texts, texts.contains("Plans starting from ₹399 for 3 months"))
        assertTrue(texts, texts.contains("₹10 for up to 1 hour") && texts.contains("₹50 up to 24 hours"))
        activity.click(R.id.next)
        activity.await<LoginNumberFragment>()
    }

    @Test
    fun numberScreenChecksTermsAndDigitsAndForksOnTheServer() {
        registered("9440001201")
        val activity = numberScreen()
        // The field keeps 944000120 of the typed +91944000120, nine digits, so the number is one
        // digit short.
        activity.type(R.id.phone_number_field, "+91944000120")
        assertEquals("944000120", activity.v<EditText>(R.id.phone_number_field).text.toString())
        assertFalse(activity.v<View>(R.id.getstarted).isEnabled)
        activity.v<CheckBox>(R.id.ckbx_terms_condition).isChecked = true
        assertTrue(activity.v<View>(R.id.getstarted).isEnabled)
        // With nine digits, Get started shows the number error and stays on this screen.
        activity.click(R.id.getstarted)
        assertTrue(activity.v<View>(R.id.phone_number_error).isShown)
        assertTrue(topFragment(activity) is LoginNumberFragment)

        // The server's answer decides the next screen: a known number goes to the password screen,
        // and a new one goes to OTP sign-up. Each carries the number in its arguments.
        activity.enterNumber("9440001201")
        assertEquals("9440001201", activity.await<LoginPasswordFragment>().arguments!!.getString("number"))
        activity.onBackPressed()
        activity.await<LoginNumberFragment>()
        activity.enterNumber("9440001202")
        assertEquals("9440001202", activity.await<SignUpOTPFragment>().arguments!!.getString("number"))
    }

    @Test
    fun logInWithPassword() {
        val login = registered("9440001301")
        val activity = numberScreen()
        activity.enterNumber("9440001301")
        activity.await<LoginPasswordFragment>()
        // A password this short is refused on the screen, before any call, through the error view
        // that reuses this id.
        activity.type(R.id.password_field, "short")
        activity.click(R.id.signin)
        assertTrue(activity.v<View>(R.id.phone_number_error).isShown)
        // A wrong password is refused by the server, and the user stays logged out.
        activity.type(R.id.password_field, "secret2")
        activity.click(R.id.signin)
        waitUntil { activity.shows("Invalid mobile number or password") }
        assertFalse(prefs.getBoolean(MyPrefs.Key.ISLOGIN))

        activity.type(R.id.password_field, "secret1")
        activity.click(R.id.signin)
        activity.goesHome()
        assertTrue(prefs.getBoolean(MyPrefs.Key.ISLOGIN))
        assertEquals(login["data"].asJsonObject["user"].asJsonObject["id"].asString, prefs.get(MyPrefs.Key.USER_ID))
        assertTrue(prefs.getBoolean(MyPrefs.Key.IS_DEPOSIT_REQUIRED)) // read from the wallet
    }

    @Test
    fun forgottenPasswordIsResetByCodeAndTheNewOneLogsIn() {
        val m = "9440001401"
        registered(m)
        val activity = numberScreen()
        activity.enterNumber(m)
        activity.await<LoginPasswordFragment>()
        activity.click(R.id.forgot)
        activity.await<ForgotPasswordFragment>()
        assertEquals(m, activity.v<EditText>(R.id.phone_number_field).text.toString())
        // Keeps the earlier code, so the check after sending can prove that a new one was issued.
        val before = server.lastOtp("+91$m")
        // The PIN screen registers the SMS receiver, so its arrival is wrapped in the export-flag
        // check.
        receiverFlagsChecked { activity.click(R.id.getstarted); activity.await<ForgotPasswordPinFragment>() }
        waitUntil { activity.shows("Code sent successfully") }
        val otp = server.lastOtp("+91$m")
        assertTrue(otp != before)
        // The resend countdown has started.
        assertTrue(activity.v<TextView>(R.id.otp_time).text.startsWith("00:"))

        activity.type(R.id.otp_field, wrong(otp))
        activity.type(R.id.password_field, "newpass1")
        activity.click(R.id.getstarted)
        waitUntil { activity.shows("Invalid OTP") }
        activity.type(R.id.otp_field, otp)
        // Typing into the hidden field fills the six digit boxes otp1 to otp6 with the same code.
        assertEquals(otp, (1..6).joinToString("") {
            activity.v<TextView>(activity.resources.getIdentifier("otp$it", "id", activity.packageName)).text
        })
        activity.click(R.id.getstarted)
        // After the reset the app returns to the password screen, where only the new password is
        // tried.
        activity.await<LoginPasswordFragment>()
        activity.type(R.id.password_field, "newpass1")
        activity.click(R.id.signin)
        activity.goesHome()
    }

    /** The system's media store as the photo picker's uri leads to it: the _data column names the file. */
    class PickedMedia : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(photo.absolutePath)) }
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            /**
             * Written once per JVM as a 64×64 PNG, and deleted when the JVM exits.
             */
            val photo: File = File.createTempFile("profile", ".png").apply {
                deleteOnExit()
                ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", this)
            }
        }
    }

    /** On the sign-up form: the photo sheet's gallery answers with [picked], sign up goes home, and the photo is the profile's. */
    private fun SplashActivity.signUpWithPhoto(picked: Uri) {
        click(R.id.edit)
        // The photo sheet is a child fragment of the sign-up screen, not of the activity.
        waitUntil { topFragment(this)!!.childFragmentManager.fragments.any { it is PhotoPickBNDrawerFragment } }
        val sheet = topFragment(this)!!.childFragmentManager.fragments.first { it is PhotoPickBNDrawerFragment }
        sheet.requireView().findViewById<View>(R.id.gallery).performClick()
        // Answers the gallery intent with the picked uri, then drops any other starts so that
        // goesHome's peek sees the next one.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        shadowOf(this).clearNextStartedActivities()
        click(R.id.signup)
        goesHome()
        val id = prefs.get(MyPrefs.Key.USER_ID)
        // The server must hold exactly one asset for the new user, and it must be of type PROFILE.
        val assets = call("GET", "assets?parent=USER&pid=$id", token = prefs.get(MyPrefs.Key.AUTH_TOKEN)).asJsonArray
        assertEquals("PROFILE", assets.single().asJsonObject["type"].asString)
    }

    @Test
    fun signUpFromAnInviteLinkWithCodeFromSmsAndAPhoto() {
        // The first user's referral code, taken from the login answer, is the one the invite link
        // carries.
        val referrer = registered("9440001501")["data"].asJsonObject["user"].asJsonObject["referralCode"].asString
        val link = "https://cyvazo.example/invite?refercode=$referrer"
        val m = "9440001502"
        // The invite link is URL-encoded into the link parameter of a dynamic link, as it arrives
        // from outside.
        val activity = numberScreen(launch(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://cyvazo.page.link/?link=" + Uri.encode(link)), app, SplashActivity::class.java)))
        receiverFlagsChecked { activity.enterNumber(m); activity.await<SignUpOTPFragment>() }
        // Waits until the server has issued a code and the countdown is running.
        waitUntil { server.lastOtp("+91$m") != null && activity.v<TextView>(R.id.otp_time).text.startsWith("0") }
        val otp = server.lastOtp("+91$m")
        activity.type(R.id.otp_field, wrong(otp))
        activity.click(R.id.getstarted)
        waitUntil { activity.shows("Invalid OTP") }
        // the code arrives by SMS, handed on by Play services' SMS Retriever
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> $otp is your Cyvazo OTP. Do not share it with anyone."),
            SmsRetriever.SEND_PERMISSION)
        // The SMS receiver takes the code from the message text and fills the field.
        waitUntil { activity.v<EditText>(R.id.otp_field).text.toString() == otp }
        activity.click(R.id.getstarted)
        activity.await<SignUpFragment>()
        // The referral code comes from the link, and the number from the earlier screen.
        assertEquals(referrer, activity.v<EditTextLayout>(R.id.referral_code).getText())
        assertEquals(m, activity.v<TextView>(R.id.mobile_number).text.toString())

        activity.typeIn(R.id.firstname, "Ravi")
        activity.typeIn(R.id.email_address, "ravi-at-mail")
        activity.typeIn(R.id.password, "ravi123")
        activity.click(R.id.signup)
        // An invalid email stops sign-up on the form with a message, before any photo is chosen.
        assertTrue(activity.shows("Enter a valid email address"))
        activity.typeIn(R.id.email_address, "ravi@mail.test")

        // Serves the authority "media" so that the picker uri below leads to the temporary file's
        // path.
        Robolectric.buildContentProvider(PickedMedia::class.java).create("media")
        activity.signUpWithPhoto(Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000"))
        assertEquals(25f, prefs.getFloat(MyPrefs.Key.WALLET)) // the referral bonus, read from the new user's wallet
    }

    @Test
    fun privacyPolicyAndTermsOpenTheWebScreen() {
        val activity = numberScreen()
        val terms = activity.v<TextView>(R.id.tv_terms_conditions)
        // For each linked word, the span under its first character is clicked, and the web screen
        // that opens must show the word and load the matching link.
        for ((word, url) in listOf("Privacy Policy" to R.string.privacy_policy_link, "Terms and Conditions" to R.string.terms_condition_link)) {
            val text = terms.text as Spanned
            val at = text.indexOf(word)
            text.getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(terms)
            val intent = shadowOf(activity).nextStartedActivity
            val web = Robolectric.buildActivity(LinksWebViewAct::class.java, intent).setup().get()
            assertEquals(word, web.findViewById<TextView>(R.id.tv_title).text.toString())
            assertEquals(app.getString(url), shadowOf(web.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
        }
    }

    /** Opened from a link that is no dynamic link (Firebase answers with no data), the app starts as from its icon. */
    @Test
    fun aLinkThatIsNoDynamicLinkStartsTheApp() {
        // Passes when the walk-through and the number screen come up as after a normal launch.
        numberScreen(launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://cyvazo.example/stores"), app, SplashActivity::class.java)))
    }

    /** Turning the phone on the walk-through brings it back (its pages made again by the system), and Skip leads on. */
    @Test
    fun walkThroughComesBackAfterRecreation() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java, Intent(app, SplashActivity::class.java)).setup()
        controller.get().await<WalkThroughFragment>()
        // The recreated activity must show the walk-through again, and Skip must still lead on.
        controller.recreate()
        numberScreen(controller.get())
    }

    /** The number's answer arrives while the app is in the background: the password screen shows on return. */
    @Test
    fun numberAnsweredInTheBackgroundLeadsOnOnReturn() {
        registered("9440002801")
        val controller = Robolectric.buildActivity(SplashActivity::class.java, Intent(app, SplashActivity::class.java)).setup()
        val activity = numberScreen(controller.get())
        activity.enterNumber("9440002801")
        // The app is stopped before the answer arrives; settle lets the call finish in the
        // background, and on resume the password screen must appear.
        controller.pause().stop()
        settle()
        controller.restart().resume()
        activity.await<LoginPasswordFragment>()
    }

    @Test
    fun signUpWithAPhotoFromADocumentProvider() {
        val m = "9440002802"
        val activity = numberScreen()
        receiverFlagsChecked { activity.enterNumber(m); activity.await<SignUpOTPFragment>() }
        waitUntil { server.lastOtp("+91$m") != null && activity.v<TextView>(R.id.otp_time).text.startsWith("0") }
        activity.type(R.id.otp_field, server.lastOtp("+91$m"))
        activity.click(R.id.getstarted)
        activity.await<SignUpFragment>()
        activity.typeIn(R.id.firstname, "Mira")
        activity.typeIn(R.id.email_address, "mira@mail.test")
        activity.typeIn(R.id.password, "mira123")
        // This provider gives only a display name and serves the bytes through the resolver, yet
        // the profile photo must still reach the server.
        activity.signUpWithPhoto(pickedDocument())
    }
}
