/*
 * Hosts the power cable flow in the single container frag_container, starting with a
 * SelectPlanFragment built from the launch intent's extras. Every fragment change goes through
 * setFragment, which uses the fragment's simple class name as both its tag and its back stack
 * name, then adds or replaces it and commits even after state is saved. Back presses pop one back
 * stack entry when there is one; otherwise they use the default activity handling.
 */
package com.cyvazo.activities.powercable

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.cyvazo.R
import com.cyvazo.activities.powercable.selectplans.SelectPlanFragment
import com.cyvazo.base.BaseActivity
import com.cyvazo.utils.ToastUtil

/**
 * Activity that hosts the power cable flow (plan selection, code verification).
 */
class PowerCableAct : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_power_cable)

        // Default fragment shown when activity launched
        val initialFragment: Fragment = SelectPlanFragment().apply {
            // The launch intent's extras become the fragment's arguments; SelectPlanFragment reads
            // the DEVICE_ID and PRODUCT_ID keys from them.
            arguments = intent.extras
        }
        // Passing false keeps the first fragment off the back stack, so a back press while it is
        // shown finds a count of 0 and uses the default handling.
        addFragment(initialFragment, getString(R.string.select_plan), false)
    }

    // ----------------------- Snackbar / toast helpers ------------------------
    fun errorToast(msg: String) {
        // Any exception from the view lookup or the snackbar call is swallowed, so a missing
        // layout_main just means no message appears.
        try {
            ToastUtil.errorSnackbar(msg, findViewById<FrameLayout>(R.id.layout_main))
        } catch (ignored: Exception) { }
    }

    fun infoToast(msg: String) {
        try {
            ToastUtil.infoSnackbar(msg, findViewById<FrameLayout>(R.id.layout_main))
        } catch (ignored: Exception) { }
    }

    fun successToast(msg: String) {
        try {
            ToastUtil.successSnackbar(msg, findViewById<FrameLayout>(R.id.layout_main))
        } catch (ignored: Exception) { }
    }

    // ----------------------- Fragment helpers ------------------------
    fun replaceFragment(frg: Fragment, title: String) {
        // In this overload the new fragment replaces the current one and is pushed onto the back
        // stack, so back returns to the previous fragment.
        setFragment(frg, title, true, false, null)
    }

    fun replaceFragment(frg: Fragment, title: String, addToBackStack: Boolean) {
        setFragment(frg, title, addToBackStack, false, null)
    }

    private fun addFragment(frg: Fragment, title: String, addToBackStack: Boolean) {
        setFragment(frg, title, addToBackStack, false, null)
    }

    fun setFragment(
        frg: Fragment, title: String,
        addToBackStack: Boolean, hasAdd: Boolean, fromFrg: Fragment?, vararg v: View
    ) {
        try {
            val newClassName = frg.javaClass.simpleName
            val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
            if (addToBackStack) ft.addToBackStack(newClassName)

            // Transitions and shared elements are set up only when a source fragment is given, and
            // each view in v is shared under its own transitionName.
            fromFrg?.let {
                // animate-in / out transitions
                it.sharedElementReturnTransition = inflateTrans(R.transition.trans)
                it.exitTransition = inflateTrans(android.R.transition.fade)
                frg.sharedElementEnterTransition = inflateTrans(R.transition.trans)
                frg.enterTransition = inflateTrans(android.R.transition.fade)
                for (view in v) {
                    ft.addSharedElement(view, view.transitionName)
                }
            }

            try {
                // When hasAdd is true, frg is stacked on top of what the container holds; when
                // false, the current fragment is removed first.
                if (hasAdd) ft.add(R.id.frag_container, frg, newClassName)
                else ft.replace(R.id.frag_container, frg, newClassName)
                // Once the state is saved commit would throw, so the transaction is committed with
                // commitAllowingStateLoss instead, and the change may not survive a later state restore.
                if (supportFragmentManager.isStateSaved) ft.commitAllowingStateLoss() else ft.commit()
            } catch (e: Exception) {
                // If adding or committing throws, a second commit with commitAllowingStateLoss is
                // tried, and anything that throws is only printed by the outer catch.
                ft.commitAllowingStateLoss()
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        if (isBackStack()) super.onBackPressed()
    }

    private fun isBackStack(): Boolean {
        // Returns false after scheduling a pop, so onBackPressed skips super; it returns true only
        // when the count is 0.
        return if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            false
        } else true
    }
}
