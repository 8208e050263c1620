/*
 * Waits a short fixed delay on the splash screen, then routes the user. If the stored login flag
 * is set, it installs the saved auth token and user id on the API client and opens the home
 * activity; otherwise it swaps in the walkthrough. The timer is created once, restarted from the
 * beginning on every resume and cancelled on stop. As a result, routing only happens while the
 * fragment stays in the foreground for the whole delay.
 */
package com.cyvazo.activities.splash.entry

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.cyvazo.R
import com.cyvazo.activities.splash.SplashBaseFragment
import com.cyvazo.retrofit.API
import com.cyvazo.utils.MyPrefs

class SplashFragment : SplashBaseFragment() {
    private var countDownTimer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.frg_splash, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The 500 ms tick interval is unused since onTick is empty; only onFinish, after the full
        // delay, matters.
        countDownTimer = object : CountDownTimer(delay, 500) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // Any exception while routing is only printed, which leaves the user on the splash
                // screen.
                try {
                    if (myPrefs!!.getBoolean(MyPrefs.Key.ISLOGIN)) {
                        API.setToken(
                            myPrefs?.get(MyPrefs.Key.AUTH_TOKEN),
                            myPrefs?.get(MyPrefs.Key.USER_ID)
                        )
                        startHomeActivity()
                    } else {
                        splashActivity.setFragment(
                            WalkThroughFragment(),
                            "quick_header",
                            false,
                            false,
                            null
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun startTimer() {
        // Cancelling before starting restarts the full delay instead of continuing a partly
        // elapsed countdown.
        countDownTimer?.cancel()
        countDownTimer?.start()
    }

    override fun onResume() {
        super.onResume()
        // Restarting here means returning to the app reruns the whole delay before routing.
        startTimer()
        val manager =
            view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view?.windowToken, 0)
        Log.d("App is installed from >>>> " + activity?.packageName?.let {
            activity?.packageManager?.getInstallerPackageName(
                it
            )
        })
    }

    override fun onStop() {
        super.onStop()
        // Stops routing from firing while the fragment is not visible.
        countDownTimer?.cancel()
    }

    companion object {
        /**
         * Shared mutable value read when the timer is built in onActivityCreated, so changes only
         * affect timers created afterwards.
         */
        @JvmField
        var delay: Long = 1500
    }

}
