/*
 * Hosts the entry flow: the container ll_splash_container shows either the splash screen or the
 * phone-number login, and later screens are swapped into it. When the starting intent carries
 * data, it is first resolved as a Firebase dynamic link, and its refercode parameter is stored in
 * SHARED_REFERCODE_VALUE. setUpLoginCheck chooses the first fragment only after that lookup
 * succeeds or fails. Every navigation method ends in setFragment, which tags each fragment by its
 * class's simple name.
 */
package com.cyvazo.activities.splash

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.cyvazo.R
import com.cyvazo.activities.splash.entry.SplashFragment
import com.cyvazo.activities.splash.login.LoginNumberFragment
import com.cyvazo.base.BaseActivity
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.SHARED_REFERCODE_VALUE
import com.cyvazo.utils.ToastUtil
import com.cyvazo.utils.logd
import kotlinx.android.synthetic.main.activity_splash.*

@Suppress("DEPRECATION")
class SplashActivity : BaseActivity() {

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
        super.onSaveInstanceState(outState)
    }

    private fun handleIntent(intent: Intent) {
        if (intent.data != null) {
            logd("Splash screen received data in intent, data= ${intent.data}")
            logd("Redirecting to Home screen to parse data")
            Firebase.dynamicLinks
                .getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    // A link that is not a dynamic link answers with no data, or data without a link.
                    handleDynamicUri(pendingDynamicLinkData?.link)
                    setUpLoginCheck()
                }
                .addOnFailureListener(this) { e ->
                    logd(e)
                    // A failed lookup still goes on to the login check, so a bad link does not
                    // stop the flow.
                    setUpLoginCheck()
                }
        } else {
            setUpLoginCheck()
        }
    }

    private fun handleDynamicUri(appLinkData: Uri?) {

        // Only a link with a refercode parameter changes the stored value; otherwise the earlier
        // value stays.
        appLinkData?.getQueryParameter("refercode")?.let {
            SHARED_REFERCODE_VALUE = it
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setSupportActionBar(activity_splash_toolbar)

        handleIntent(intent)

        activity_splash_toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // Clears the banner flag on every creation of the activity, recreation included.
        myPrefs.set(MyPrefs.Key.IS_BANNER_ALREADY_SHOWN_FOR_THIS_SESSION, false)
    }

    private fun setUpLoginCheck() {
        // The shared SplashFragment.delay picks the first screen: a delay of 3, or a logged-in
        // user, gives the splash screen. A delay of -1 without login shows the access-denied
        // message and resets delay to 0, so the message appears once, then opens the login screen.
        // A delay of 0 opens it without a message.
        if (SplashFragment.delay > 0 || myPrefs.getBoolean(MyPrefs.Key.ISLOGIN)) {
            addFragment(SplashFragment(), "splash_header", false)
        } else {
            if (SplashFragment.delay == -1L) {
                SplashFragment.delay = 0
                errorToast(getString(R.string.access_denied))
            }
            setFragment(LoginNumberFragment(), "quick_header", false)
        }
    }

    fun errorToast(msg: String) {
        ToastUtil.errorSnackbar(msg, coordinatorLayout)
    }

    fun infoToast(msg: String) {
        ToastUtil.infoSnackbar(msg, coordinatorLayout)
    }

    fun successToast(msg: String) {
        ToastUtil.successSnackbar(msg, coordinatorLayout)
    }

    override fun onBackPressed() {
        // If the top fragment is tagged SignUpFragment, two back-stack entries are popped, so the
        // screen beneath it is skipped too. An empty fragment list makes the index throw, and the
        // catch falls back to the default back action.
        if (supportFragmentManager.backStackEntryCount > 0) {
            try {
                val fragmentCount = supportFragmentManager.fragments.size
                if (supportFragmentManager.fragments[fragmentCount - 1].tag == "SignUpFragment") {
                    supportFragmentManager.popBackStack()
                }
                supportFragmentManager.popBackStack()
            } catch (e: Exception) {
                e.printStackTrace()
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    // This overload always puts the change on the back stack.
    fun replaceFragment(frg: Fragment, title: String) {
        setFragment(frg, title, true)
    }

    fun replaceFragment(frg: Fragment, title: String, addToBackStack: Boolean) {
        setFragment(frg, title, addToBackStack)
    }

    // hasAdd is left false, so this also replaces the container's fragment rather than adding over
    // it.
    fun addFragment(frg: Fragment, title: String, addToBackStack: Boolean) {
        setFragment(frg, title, addToBackStack)
    }

    // The tag is the simple class name, and it serves as both the fragment tag and the back-stack
    // name; onBackPressed compares against it. When fromFrg is given, both fragments get fade and
    // shared transitions, and each view in v is paired by its transitionName with a view in frg.
    // Any exception is printed and swallowed, so a failed call leaves the current screen in place.
    fun setFragment(frg: Fragment, title: String, addToBackStack: Boolean, hasAdd: Boolean = false, fromFrg: Fragment? = null, vararg v: View) {
        try {
            val tag = frg.javaClass.simpleName
            val fragmentTransaction = supportFragmentManager.beginTransaction()

            if (addToBackStack)
                fragmentTransaction.addToBackStack("" + tag)

            fromFrg?.let {
                it.sharedElementReturnTransition = inflateTrans(R.transition.trans)
                it.exitTransition = inflateTrans(android.R.transition.fade)
                frg.sharedElementEnterTransition = inflateTrans(R.transition.trans)
                frg.enterTransition = inflateTrans(android.R.transition.fade)
                for (view in v)
                    fragmentTransaction.addSharedElement(view, view.transitionName)
            }

            setTitle(title)
            // commit throws once state has been saved, so commitAllowingStateLoss is used then. It
            // still applies the change, but it may be lost if the activity is restored.
            try {
                when {
                    hasAdd -> fragmentTransaction.add(R.id.ll_splash_container, frg, tag)
                    else -> fragmentTransaction.replace(R.id.ll_splash_container, frg, tag)
                }
                if (supportFragmentManager.isStateSaved) fragmentTransaction.commitAllowingStateLoss() else fragmentTransaction.commit()
            } catch (e: Exception) {
                fragmentTransaction.commitAllowingStateLoss()
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
