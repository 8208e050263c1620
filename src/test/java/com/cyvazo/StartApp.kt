package com.cyvazo

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The start (README): boots MyApplication and the manifest's launcher activity under Robolectric against the
 * stand-in server, and prints what the screen shows. Not part of the test run: `mvn -q test -Dtest=StartApp`.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(FragmentActivity::class.java), launch
        ).setup().get()
        println("stand-in server: ${server.baseUrl()}")
        waitUntil { topFragment(activity)?.javaClass?.simpleName != "SplashFragment" }
        println("screen: ${activity.javaClass.simpleName} / ${topFragment(activity)?.javaClass?.simpleName}")
        screenTexts(activity).forEach { println("  | $it") }
    }
}
