package com.cyvazo

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.cyvazo.activities.splash.login.LoginNumberFragment
import org.junit.Test

/**
 * The start (README): boots MyApplication and the manifest's launcher activity under Robolectric against the
 * stand-in server, and prints what the screen shows. Not part of the test run: `mvn -q test -Dtest=StartApp`.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val activity = launchFromManifest()
        println("stand-in server: ${server.baseUrl()}")
        waitUntil { topFragment(activity)?.javaClass?.simpleName != "SplashFragment" }
        show(activity)
        // a new user's way on: the walk-through's Skip leads to the mobile-number screen
        activity.findViewById<TextView>(R.id.skip)?.takeIf { it.isShown }?.let {
            it.performClick()
            waitUntil { topFragment(activity) is LoginNumberFragment }
            println("after Skip:")
            show(activity)
        }
    }

    private fun show(activity: FragmentActivity) {
        println("screen: ${activity.javaClass.simpleName} / ${topFragment(activity)?.javaClass?.simpleName}")
        screenTexts(activity).forEach { println("  | $it") }
    }
}
