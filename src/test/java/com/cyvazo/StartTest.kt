package com.cyvazo

import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.cyvazo.activities.splash.login.LoginNumberFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {

    /** The launcher activity from the manifest, on a fresh install: walk-through, skip, the mobile-number screen. */
    @Test
    fun launchReachesTheMobileNumberScreen() {
        val context = RuntimeEnvironment.getApplication()
        val launch: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(FragmentActivity::class.java), launch
        ).setup().get()
        waitUntil { topFragment(activity)?.javaClass?.simpleName == "WalkThroughFragment" }
        activity.findViewById<TextView>(R.id.skip)!!.performClick()
        waitUntil { topFragment(activity) is LoginNumberFragment }
        assertTrue(screenTexts(activity).toString(), activity.findViewById<TextView>(R.id.phone_number_field)!!.isShown)
    }
}
