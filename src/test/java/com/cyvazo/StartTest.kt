package com.cyvazo

import android.widget.TextView
import com.cyvazo.activities.splash.entry.WalkThroughFragment
import com.cyvazo.activities.splash.login.LoginNumberFragment
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    /** The launcher activity from the manifest, on a fresh install: walk-through, skip, the mobile-number screen. */
    @Test
    fun launchReachesTheMobileNumberScreen() {
        val activity = launchFromManifest()
        waitUntil { topFragment(activity) is WalkThroughFragment }
        activity.findViewById<TextView>(R.id.skip)!!.performClick()
        waitUntil { topFragment(activity) is LoginNumberFragment }
        assertTrue(screenTexts(activity).toString(), activity.findViewById<TextView>(R.id.phone_number_field)!!.isShown)
    }
}
