/*
 * Shows a screen that explains a permission and reports the user's choice back to the caller. The
 * IS_RATIONALIZE extra switches the allow button to a go-to-settings label and shows an extra
 * description. Only the allow button sets RESULT_OK; closing leaves the activity's default
 * canceled result. Both buttons leave through onBackPressed, which applies the exit animation.
 */
package com.cyvazo.activities.ask_permission

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyvazo.R
import com.cyvazo.base.BaseActivity
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.ToastUtil

class AskPermissionAct : BaseActivity() {
    /**
     * False unless the intent carries the extra set to true.
     */
    private var isPermissionRationalize = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_ask_permission)
        // Runs before setData because setData reads the flag that this call sets.
        getIntentData()
        setData()
        clickListeners()
    }

    private fun clickListeners() {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.btn_allow).setOnClickListener {
            // The result is set before finishing so the caller receives RESULT_OK.
            setResult(Activity.RESULT_OK)
            onBackPressed()
        }
    }

    private fun setData() {
        if (isPermissionRationalize) {
            findViewById<Button>(R.id.btn_allow).setText(R.string.go_to_settings_title)
            findViewById<TextView>(R.id.tv_location_description_2).visibility = View.VISIBLE
        }
    }

    private fun getIntentData() {
        intent?.extras?.let {
            isPermissionRationalize = it.getBoolean(BundleCode.IS_RATIONALIZE, false)
        }
    }

    /**
     * Any exception from the layout lookup or the snackbar helper is swallowed, so the message is
     * simply not shown.
     */
    public fun errorToast(msg: String) {
        try {
            ToastUtil.errorSnackbar(msg, findViewById<RelativeLayout>(R.id.layout_main))
        } catch (ignored: Exception) {
        }
    }

    public fun infoToast(msg: String) {
        try {
            ToastUtil.infoSnackbar(msg, findViewById<RelativeLayout>(R.id.layout_main))
        } catch (ignored: Exception) {
        }
    }

    public fun successToast(msg: String) {
        try {
            ToastUtil.successSnackbar(msg, findViewById<RelativeLayout>(R.id.layout_main))
        } catch (ignored: Exception) {
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super.onBackPressed, so the fade-in and bottom-out animation applies to
        // this closing transition.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.bottom_out)
    }
}
