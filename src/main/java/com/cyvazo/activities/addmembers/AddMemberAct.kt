/*
 * Hosts AddMemberFrag in frame_container and hands it the launching intent's extras as arguments.
 * The class also offers snackbar helpers and one fragment-transaction helper. A back press pops
 * the fragment back stack first. Because the first fragment is not on the back stack, a press with
 * only that fragment left falls through to super.onBackPressed.
 */
package com.cyvazo.activities.addmembers

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.cyvazo.R
import com.cyvazo.activities.addmembers.fragments.AddMemberFrag
import com.cyvazo.base.BaseActivity
import com.cyvazo.utils.ToastUtil

import kotlinx.android.synthetic.main.act_add_members.*

class AddMemberAct : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_add_members)

        // This is committed without a back stack entry and, because hasAdd is false, as a replace.
        // The fragment's arguments are the intent's extras Bundle, which may be null.
        addFragment(AddMemberFrag().apply {
            arguments = intent.extras
        }, "", false)
    }

    // ToastUtil failures are caught and dropped here and in the other two snackbar helpers.
    fun errorToast(msg: String) {
        try {
            ToastUtil.errorSnackbar(msg, layout_main)
        } catch (e: Exception) {
        }
    }

    fun infoToast(msg: String) {
        try {
            ToastUtil.infoSnackbar(msg, layout_main)
        } catch (e: Exception) {
        }
    }

    fun successToast(msg: String) {
        try {
            ToastUtil.successSnackbar(msg, layout_main)
        } catch (e: Exception) {
        }
    }


    // Defaults to adding the transaction to the back stack.
    fun replaceFragment(frg: Fragment, title: String) {
        setFragment(frg, title, true, false, null)
    }

    fun replaceFragment(frg: Fragment, title: String, addToBackStack: Boolean) {
        setFragment(frg, title, addToBackStack, false, null)
    }

    private fun addFragment(frg: Fragment, title: String, addToBackStack: Boolean) {
        setFragment(frg, title, addToBackStack, false, null)
    }

    // The class simple name, for example "AddMemberFrag", is used as the tag and the back stack
    // name. Shared-element transitions apply only when fromFrg is non-null.
    fun setFragment(
        frg: Fragment,
        title: String,
        addToBackStack: Boolean,
        hasAdd: Boolean,
        fromFrg: Fragment?,
        vararg v: View
    ) {
        try {
            val fragmentTag = frg.javaClass.simpleName
            val ft = supportFragmentManager.beginTransaction()
            if (addToBackStack)
                ft.addToBackStack("" + fragmentTag)
            if (fromFrg != null) {
                fromFrg.sharedElementReturnTransition = inflateTrans(R.transition.trans)
                fromFrg.exitTransition = inflateTrans(android.R.transition.fade)
                frg.sharedElementEnterTransition = inflateTrans(R.transition.trans)
                frg.enterTransition = inflateTrans(android.R.transition.fade)
                v.forEach {
                    ft.addSharedElement(it, it.transitionName)
                }
            }
            try {
                if (hasAdd) {
                    ft.add(R.id.frame_container, frg, fragmentTag)
                } else {
                    ft.replace(R.id.frame_container, frg, fragmentTag)
                }
                // commit throws after the state is saved, so commitAllowingStateLoss is used then.
                if (supportFragmentManager.isStateSaved) ft.commitAllowingStateLoss() else ft.commit()
            } catch (e: Exception) {
                // This runs when add, replace or either commit call throws, retrying the commit
                // without the state check.
                ft.commitAllowingStateLoss()
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onBackPressed() {
        // isBackStack pops one entry when the stack is not empty and then returns false.
        if (isBackStack) {
            super.onBackPressed()
        }
    }

    // Returns true only when the back stack count is 0.
    private val isBackStack: Boolean
        get() = if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            false
        } else true


}
