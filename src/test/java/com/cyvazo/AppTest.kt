package com.cyvazo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/**
 * Base of the app's tests and of the start: one stand-in server per JVM (stubs/server), the native-api settings
 * pointing the app at it, and helpers that let the main looper run until the server's answer has arrived.
 */
@RunWith(RobolectricTestRunner::class)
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
        }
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

    fun topFragment(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.lastOrNull { it.isVisible }
}
