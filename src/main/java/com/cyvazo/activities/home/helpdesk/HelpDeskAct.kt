/*
 * Hosts the help desk screen. On creation it inflates its layout and places a SupportChatFragment,
 * given this activity's intent extras as arguments, into main_container without a back stack
 * entry. Every fragment change goes through setFragment, which tags the fragment by its class's
 * simple name and can add a back stack entry and shared-element transitions. Back presses pop one
 * back stack entry while any exist, and fall through to the default behaviour only when none are
 * left. The three snackbar helpers show messages on layout_main and swallow any exception.
 */
package com.cyvazo.activities.home.helpdesk

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.cyvazo.R
import com.cyvazo.base.BaseActivity
import com.cyvazo.utils.ToastUtil

class HelpDeskAct : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_power_cable)
        addFragment(SupportChatFragment().apply {
            arguments = intent.extras
        }, getString(R.string.select_plan), false)
    }

    /**
     * Any exception from the view lookup or the snackbar is ignored, so callers never see a
     * failure.
     */
    fun errorToast(msg: String) {
        try {
            ToastUtil.errorSnackbar(msg, findViewById<FrameLayout>(R.id.layout_main))
        } catch (e: Exception) {
        }
    }

    fun infoToast(msg: String) {
        try {
            ToastUtil.infoSnackbar(msg, findViewById<FrameLayout>(R.id.layout_main))
        } catch (e: Exception) {
        }
    }

    fun successToast(msg: String) {
        try {
            ToastUtil.successSnackbar(msg, findViewById<FrameLayout>(R.id.layout_main))
        } catch (e: Exception) {
        }
    }

    fun replaceFragment(frg: Fragment, title: String) {
        setFragment(frg = frg, title = title, addToBackStack = true, hasAdd = false)
    }

    fun replaceFragment(frg: Fragment, title: String, addToBackStack: Boolean) {
        setFragment(frg = frg, title = title, addToBackStack = addToBackStack, hasAdd = false)
    }

    /**
     * Passes hasAdd = false, so the fragment replaces the container's contents rather than being
     * layered over them.
     */
    private fun addFragment(frg: Fragment, title: String, addToBackStack: Boolean) {
        setFragment(frg = frg, title = title, addToBackStack = addToBackStack, hasAdd = false)
    }

    fun setFragment(
        frg: Fragment, title: String, addToBackStack: Boolean, hasAdd: Boolean,
        fromFrg: Fragment? = null, vararg v: View
    ) {
        try {
            val fragmentTag = frg.javaClass.simpleName
            val ft = supportFragmentManager.beginTransaction()
            // The entry is named after the fragment's class, so repeated screens of one class
            // share the same entry name.
            if (addToBackStack)
                ft.addToBackStack("" + fragmentTag)
            // Transitions are set only when a source fragment is given, and each passed view is
            // paired under its own transitionName, so those views need one set.
            if (fromFrg != null) {
                fromFrg.sharedElementReturnTransition = inflateTrans(R.transition.trans)
                fromFrg.exitTransition = inflateTrans(android.R.transition.fade)
                frg.sharedElementEnterTransition = inflateTrans(R.transition.trans)
                frg.enterTransition = inflateTrans(android.R.transition.fade)
                for (view in v)
                    ft.addSharedElement(view, view.transitionName)
            }
            try {
                if (hasAdd)
                    ft.add(R.id.main_container, frg, fragmentTag)
                else ft.replace(R.id.main_container, frg, fragmentTag)
                // commit() throws once the activity state is saved, so the change is then committed
                // allowing state loss; it can be lost if that state is later restored.
                if (supportFragmentManager.isStateSaved) ft.commitAllowingStateLoss() else ft.commit()
            } catch (exception: Exception) {
                // If add, replace or commit throws, the transaction is committed once more
                // allowing state loss.
                ft.commitAllowingStateLoss()
                exception.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        if (isBackStack())
            super.onBackPressed()
    }

    /**
     * Returns true only when the back stack is empty; otherwise it requests a pop and returns
     * false, so onBackPressed defers to the default only on the last screen.
     */
    private fun isBackStack(): Boolean {
        return if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            false
        } else {
            true
        }
    }
}
