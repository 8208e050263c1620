/*
 * Hosts the plans screen. onCreate puts PlansFragment into the container, and setFragment handles
 * every later fragment swap. Each fragment is added or replaced under its simple class name and
 * can be pushed onto the back stack. When a source fragment is given, shared-element and fade
 * transitions are set up. The snackbar helpers show messages on the main layout and ignore any
 * failure.
 */
package com.cyvazo.activities.home.tariff.plans

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.cyvazo.R
import com.cyvazo.base.BaseActivity
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.ToastUtil

class PlansActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_plans)

        val bundle = Bundle()
        val frg = PlansFragment()
        bundle.putBoolean(BundleCode.IS_FROM_PLAN_ACT, true)
        frg.arguments = bundle
        // The first fragment replaces the container without a back stack entry, so pressing back
        // closes the activity instead of leaving the container empty.
        setFragment(frg, getString(R.string.plans_title), false, false, v = arrayOf(), hasBackIcon = false)
    }

    fun addFragment(
        frg: Fragment,
        mTitle: String,
        addToBackStack: Boolean,
        hasAdd: Boolean,
        hasBackIcon: Boolean = false
    ) {
        // No source fragment is passed here, so no shared-element transitions run.
        setFragment(frg, mTitle, addToBackStack, hasAdd, v = arrayOf(), hasBackIcon = hasBackIcon)
    }

    fun setFragment(
        frg: Fragment,
        mTitle: String,
        addToBackStack: Boolean,
        hasAdd: Boolean,
        fromFrg: Fragment? = null,
        v: Array<View?>,
        hasBackIcon: Boolean = false
    ) {
        try {

            val frgName: String = frg.javaClass.simpleName
            val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
            if (addToBackStack) {
                // The back stack entry is named after the class, so two instances of the same
                // fragment share one entry name.
                ft.addToBackStack("" + frgName)
            }

            if (fromFrg != null) {
                fromFrg.sharedElementReturnTransition = inflateTrans(R.transition.trans)
                fromFrg.exitTransition = inflateTrans(android.R.transition.fade)
                frg.sharedElementEnterTransition = inflateTrans(R.transition.trans)
                frg.enterTransition = inflateTrans(android.R.transition.fade)
                for (view in v) {
                    // A null view throws here, and the outer catch then drops the whole
                    // transaction without committing it.
                    ft.addSharedElement(view!!, view.transitionName)
                }
            }

            try {
                if (hasAdd) {
                    ft.add(R.id.container, frg, frgName)
                } else {
                    ft.replace(R.id.container, frg, frgName)
                }
                ft.commit()
            } catch (e: Exception) {
                // If commit throws, for example after state has been saved, a state-loss commit is
                // tried instead.
                ft.commitAllowingStateLoss()
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A missing layout or a snackbar error is swallowed, so the message is simply not shown.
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
}
