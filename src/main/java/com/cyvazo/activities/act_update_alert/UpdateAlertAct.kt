/*
 * Shows one alert message passed in the launching intent, and can also host fragments in
 * frame_container. The message is shown either as a full-screen image alone or as a titled layout
 * with an optional header, two text lines and an image. onCreate reads the extra first, then fills
 * the views once and wires the back icon. setFragment builds a single fragment transaction, and
 * the replace and add helpers route through it. A back press pops one fragment back stack entry at
 * a time and falls through to the default behaviour only when the stack is empty.
 */
package com.cyvazo.activities.act_update_alert

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.cyvazo.R
import com.cyvazo.base.BaseActivity
import com.cyvazo.models.response.alert.ResAlertMessage
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.ToastUtil
import com.cyvazo.utils.loadImage

import kotlinx.android.synthetic.main.act_updates_alert.*

import java.util.Locale

class UpdateAlertAct : BaseActivity() {
    /**
     * Set only by initTask; null when the intent or the RES_ALERT extra is absent.
     */
    private var resAlert: ResAlertMessage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_updates_alert)
        // initTask has to run before setData, which reads resAlert. Without the RES_ALERT extra,
        // resAlert stays null and setData leaves the layout as inflated.
        initTask()
        setData()
        clickListeners()
    }

    private fun clickListeners() {
        ic_back.setOnClickListener { onBackPressed() }
    }

    private fun setData() {
        resAlert?.let {
            // The image-only flag picks the branch: the nested content, the divider view and the
            // title are hidden, and only full_screen_image is shown.
            if (it.isOnlyImageAvailable) {//only image
                l_nested_main.visibility = View.GONE
                view.visibility = View.GONE
                toolbar_title.visibility = View.GONE
                loadImage(it.imgUrl, full_screen_image, this)
                full_screen_image.visibility = View.VISIBLE
            } else {//other message
                full_screen_image.visibility = View.GONE
                // Capitalize every word of the lower-cased message type
                toolbar_title.text = it.messageType?.toLowerCase(Locale.getDefault())
                    ?.split(' ')
                    ?.joinToString(" ") { word -> word.capitalize() }
                // The type is upper-cased before matching, so "promotional" becomes "PROMOTIONAL"
                // and gets the promotional icon; a null or unknown type gets the general icon.
                iv_alert_type.setImageResource(
                    when (it.messageType?.toUpperCase(Locale.getDefault())) {
                        "ALERT" -> R.drawable.ic_update_message_alert
                        "PROMOTIONAL" -> R.drawable.ic_update_message_promotional
                        else -> R.drawable.ic_update_messge_general
                    }
                )
                // Each optional field sets its visibility in both cases: null or empty hides the
                // view, any other value shows it with that text.
                when (it.title.isNullOrEmpty()) {
                    true -> tv_header_text.visibility = View.GONE
                    false -> {
                        tv_header_text.visibility = View.VISIBLE
                        tv_header_text.text = it.title
                    }
                }
                when (it.subTitle.isNullOrEmpty()) {
                    true -> tv_desc_1.visibility = View.GONE
                    false -> {
                        tv_desc_1.visibility = View.VISIBLE
                        tv_desc_1.text = it.subTitle
                    }
                }
                when (it.message.isNullOrEmpty()) {
                    true -> tv_desc_2.visibility = View.GONE
                    false -> {
                        tv_desc_2.visibility = View.VISIBLE
                        tv_desc_2.text = it.message
                    }
                }

                // A null or empty URL hides iv_display_img, so loadImage only runs with a
                // non-empty URL.
                when (it.imgUrl.isNullOrEmpty()) {
                    true -> iv_display_img.visibility = View.GONE
                    false -> {
                        iv_display_img.visibility = View.VISIBLE
                        loadImage(it.imgUrl, iv_display_img, this)
                    }
                }

                // These are the same three views the image-only branch hides, made visible here.
                l_nested_main.visibility = View.VISIBLE
                view.visibility = View.VISIBLE
                toolbar_title.visibility = View.VISIBLE
            }
        }
    }

    private fun initTask() {
        intent?.let {
            // A missing extra yields null; an extra of another Serializable type would throw
            // ClassCastException on this cast.
            resAlert = it.getSerializableExtra(BundleCode.RES_ALERT) as ResAlertMessage?
        }
    }

    /**
     * Any exception from ToastUtil is swallowed, so callers never fail on a snackbar. The same
     * holds for infoToast and successToast.
     */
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


    /**
     * This overload always puts the transaction on the back stack.
     */
    fun replaceFragment(frg: Fragment, title: String) {
        setFragment(frg, title, true, false, null)
    }

    fun replaceFragment(frg: Fragment, title: String, addToBackStack: Boolean) {
        setFragment(frg, title, addToBackStack, false, null)
    }

    /**
     * hasAdd is false, so the container's content is replaced, not added to.
     */
    private fun addFragment(frg: Fragment, title: String, addToBackStack: Boolean) {
        setFragment(frg, title, addToBackStack, false, null)
    }

    fun setFragment(
        frg: Fragment,
        title: String,
        addToBackStack: Boolean,
        hasAdd: Boolean,
        fromFrg: Fragment?,
        vararg v: View
    ) {
        try {
            // The fragment's class simple name serves as both the container tag and the back stack
            // entry name.
            val fragmentTag = frg.javaClass.simpleName
            val ft = supportFragmentManager.beginTransaction()
            if (addToBackStack)
                ft.addToBackStack("" + fragmentTag)
            // Transitions are set only when fromFrg is given; each view in v is shared under its
            // own transitionName.
            if (fromFrg != null) {
                fromFrg.sharedElementReturnTransition = inflateTrans(R.transition.trans)
                fromFrg.exitTransition = inflateTrans(android.R.transition.fade)
                frg.sharedElementEnterTransition = inflateTrans(R.transition.trans)
                frg.enterTransition = inflateTrans(android.R.transition.fade)
                v.forEach {
                    ft.addSharedElement(it, it.transitionName)
                }
            }
            // If add, replace or commit throws, the same transaction is committed again with
            // commitAllowingStateLoss. The outer catch only logs.
            try {
                if (hasAdd) {
                    ft.add(R.id.frame_container, frg, fragmentTag)
                } else {
                    ft.replace(R.id.frame_container, frg, fragmentTag)
                }
                ft.commit()
            } catch (e: Exception) {
                ft.commitAllowingStateLoss()
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        // Reading isBackStack can pop an entry, so super runs only when nothing was on the stack.
        if (isBackStack) {
            super.onBackPressed()
        }
    }

    /**
     * The getter has a side effect. With a count of 2, it pops one entry and returns false. With a
     * count of 0, it returns true.
     */
    private val isBackStack: Boolean
        get() = if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            false
        } else true


}
