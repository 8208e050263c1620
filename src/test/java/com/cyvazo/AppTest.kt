package com.cyvazo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cyvazo.activities.payments.PaymentsWebViewAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer
import com.cyvazo.activities.splash.entry.SplashFragment
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import javax.imageio.ImageIO
import java.net.URL
import java.time.Duration

/**
 * Base of the app's tests and of the start: one stand-in server per JVM (stubs/server), the native-api settings
 * pointing the app at it, and helpers that let the main looper run until the server's answer has arrived.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [PlayServicesShadow::class, FcmTokenShadow::class],
    instrumentedPackages = ["com.google.android.gms.common", "com.google.firebase.iid"]
)
abstract class AppTest {

    companion object {
        lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            if (::server.isInitialized) return
            // Robolectric runs the app on a desktop JVM; Retrofit hands answers to the main looper only on Dalvik.
            System.setProperty("java.vm.name", "Dalvik")
            server = StubServer.start(Integer.getInteger("stub.port", 0))
            System.setProperty("native.baseURL", server.baseUrl())
            System.setProperty("native.freshdeskBaseURL", server.helpdeskUrl())
            System.setProperty("native.freshdeskCredentials", "app@cyvazo.test/token:local")
            System.setProperty("native.razorPayCredentials", "rzp_test_local")
            // Google's hosts (Places, Directions) on the stand-in server, before the app builds its OkHttp client
            GoogleHosts.install(server)
        }
    }

    /**
     * The device the app starts on, as a phone has it. Android starts the manifest's content providers with the app
     * (FirebaseInitProvider among them); Robolectric doesn't. Play services' advertising-id service is absent, as on a
     * device without them: Razorpay's lookup of it then gives up instead of holding the app's AsyncTask queue (the QR
     * code, directions) for good.
     */
    @Before
    fun device() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        SplashFragment.delay = 1500 // as a new process starts; a logout sets it to 0
        // Material's snackbar queue is a static whose timeouts went with the last test's looper; a new process has none
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        // So is LocalBroadcastManager: the last test's screens, still registered there, would hear this test's broadcasts
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true) // the box scanner needs one
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) // the network's state, sticky as on a device
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
    }

    /**
     * The calls a test's screens still have out answer before the next test logs another user in: the app's HTTP client
     * is static and sends the token of the moment, so a late call for the last user would be refused and log out the next.
     */
    @After
    fun settleCalls() = settle()

    /** Launches the manifest's launcher activity, as the home screen's icon does. */
    fun launchFromManifest(): FragmentActivity {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(FragmentActivity::class.java), launch
        ).setup().get()
    }

    /** Runs the main looper (and its clock) until [done] holds; OkHttp answers on its own threads. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }

    /** The texts the screen shows: every visible TextView (buttons and fields included), in layout order. */
    fun screenTexts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) {
                val t = v.text?.toString()?.trim().orEmpty().ifEmpty { v.hint?.toString()?.trim().orEmpty() }
                if (t.isNotEmpty()) out.add(t)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** The next activity [act] started of class [cls], waited for; other starts (the permission request) are passed over. */
    fun started(act: Activity, cls: Class<*>): Intent {
        var next: Intent? = null
        waitUntil { next = generateSequence { shadowOf(act).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; next != null }
        return next!!
    }

    /** The texts shown under [root], trimmed, in layout order. */
    fun texts(root: View): List<String> = if (root.visibility != View.VISIBLE) listOf() else
        (if (root is TextView && root.text.isNotBlank()) listOf(root.text.toString().trim()) else listOf()) +
                (if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) } else listOf())

    fun find(root: View, text: String): View? = when {
        root is TextView && root.text.toString().trim() == text && root.isShown -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** Taps the row that shows [text], as a finger on it would (the nearest parent that listens for clicks). */
    fun tap(root: View, text: String) {
        var v: View? = null
        waitUntil { v = find(root, text); v != null }
        while (!v!!.hasOnClickListeners()) v = v!!.parent as View
        v!!.performClick()
    }

    /** Lets the screen's own calls answer before leaving it: the app's and the helpdesk's HTTP clients idle. */
    fun settle() {
        val clients = listOf("API" to "client", "ZenDeskAPI" to "retrofit").mapNotNull { (c, f) ->
            Class.forName("com.cyvazo.retrofit.$c").getDeclaredField(f).apply { isAccessible = true }.get(null)
        }.map { if (it is retrofit2.Retrofit) it.callFactory() as okhttp3.OkHttpClient else it as okhttp3.OkHttpClient }
        repeat(2) { waitUntil { clients.all { it.dispatcher().runningCallsCount() + it.dispatcher().queuedCallsCount() == 0 } } }
    }

    /**
     * The app's alert with an OK button (the payment status), the last shown that still shows. Not simply the latest
     * dialog: Razorpay Checkout, opened with a test key, checks its integration once per process in the background and
     * may show its own "SDK Compatibility Status" dialog after the app's.
     */
    fun okayDialog(): android.app.Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.btn_okay) != null }

    /** In the payment sheet: MobiKwik, proceed; the user pays on MobiKwik's side and its page lands on success. */
    fun payWithMobikwik(sheet: Fragment, host: Activity) {
        waitUntil { sheet.view?.let { find(it, "MobiKwik") } != null }
        generateSequence(find(sheet.requireView(), "MobiKwik")) { it.parent as? View }.first { it.id == R.id.ll_select_main }.performClick()
        val proceed = sheet.requireView().findViewById<View>(R.id.tv_proceed_subscription)
        assertTrue(proceed.isEnabled)
        proceed.performClick()
        val started = started(host, PaymentsWebViewAct::class.java)
        server.markPaid(server.lastOrderId())
        val web = Robolectric.buildActivity(PaymentsWebViewAct::class.java, started).setup().get()
        val wv = web.findViewById<WebView>(R.id.webview)
        wv.webViewClient.onLoadResource(wv, server.baseUrl() + "mobikwik-wallet/response/success?orderId=" + server.lastOrderId())
        okayDialog()!!.findViewById<View>(R.id.btn_okay).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        shadowOf(host).receiveResult(started, shadowOf(web).resultCode, shadowOf(web).resultIntent)
    }

    /** A documents provider as the system's photo picker answers with: the image's name, but no file path column. */
    class PickedDocument : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("photo.png")) }
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** An image as the photo picker hands it back: its address names no file, its bytes come through the content resolver. */
    fun pickedDocument(): Uri {
        Robolectric.setupContentProvider(PickedDocument::class.java, "com.android.providers.media.documents")
        val picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A${System.nanoTime()}")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(picked, png.toByteArray().inputStream())
        return picked
    }

    /** A finger's pull down on [swipe] ends in its refresh listener being called; so does this. */
    fun pull(swipe: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    fun topFragment(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.lastOrNull { it.isVisible }

    /** Calls the stand-in server as the app would (JSON in and out); for state a test sets up before its screens. */
    fun call(method: String, path: String, body: JsonObject? = null, token: String = ""): JsonElement {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return JsonParser.parseString(stream.bufferedReader().readText())
    }

    private fun json(vararg kv: Pair<String, String>) = JsonObject().apply { kv.forEach { addProperty(it.first, it.second) } }

    /** A user registered on the server and logged in in the app's prefs, as LoginPasswordFragment leaves them. */
    fun logIn(mobile: String, password: String = "secret1"): JsonObject {
        val m = "+91$mobile"
        call("POST", "auth/onboard", json("mobile" to m))
        val id = call("POST", "auth/otp/verify", json("mobile" to m, "otp" to server.lastOtp(m))).asJsonObject["id"].asString
        call("POST", "auth/register/$id", json("mobile" to m, "firstName" to "Asha", "lastName" to "Rao",
            "email" to "asha$mobile@mail.test", "password" to password))
        val login = call("POST", "auth/login", json("mobile" to m, "password" to password)).asJsonObject
        val prefs = MyPrefsImpl(RuntimeEnvironment.getApplication())
        prefs.setUser(login)
        prefs.set(MyPrefs.Key.ISLOGIN, true)
        return login
    }
}
