/*
 * A dialog where the user types a box id by hand instead of scanning it. The dialog window is made
 * transparent with a fade animation, and the input gets focus on resume, which opens the soft
 * keyboard. Submit checks the text with isValid, then passes the trimmed id and couponCode to the
 * listener given to setScanListener and dismisses. Back hides the keyboard and, after a short
 * delay, reports REQUEST_CODE with RESULT_OK to the target fragment before dismissing.
 */
package com.cyvazo.activities.dialogfragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.cyvazo.R
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.APICallImpl
import com.cyvazo.utils.ToastUtil
import com.cyvazo.utils.isCyvazoBox
import kotlinx.android.synthetic.main.frg_scan_manually.*

class ScanManuallyDialogFragment : BaseDialogFragment() {
    var api: APICall = APICallImpl()
    // Lateinit, so setScanListener must be called before submit is tapped, or reading it throws.
    private lateinit var onScanListener: ScannerBNDrawerFragment.OnScanListener
    // Set by the caller before showing; it is handed to onScan as is.
    var couponCode: String = ""
    // Sent to the target fragment's onActivityResult when the user leaves via back.
    private var REQUEST_CODE = 111

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature must be requested before content is added, so this runs ahead of
        // inflation.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.attributes.windowAnimations = R.style.dialog_animation_fade
        dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog!!.window!!.statusBarColor = ContextCompat.getColor(context!!, R.color.transparant)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frg_scan_manually, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        clickListeners()
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // The keyboard request is posted so it runs after the focus change settles; hasFocus is
        // not checked, so losing focus also requests it.
        powerbox_id_input_edittext.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            powerbox_id_input_edittext.post {
                val imgr =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imgr.showSoftInput(powerbox_id_input_edittext, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting waits until the view is attached, and the focus change then triggers the
        // listener above to open the keyboard.
        powerbox_id_input_edittext.post {
            powerbox_id_input_edittext.requestFocus()
        }
    }

    private fun clickListeners() {

        ic_back.setOnClickListener {
            hideSoftKeyboard(powerbox_id_input_edittext)
            hideKeyboard()
            // Give the keyboard time to close before leaving the dialog
            Handler().postDelayed({
                // Skips the result and dismiss if the dialog was already closed during the 400 ms
                // wait.
                if (isVisible) {
                    val frag: Fragment? = getTargetFragment()
                    // A null target means no result is sent; the data intent is always null.
                    if (frag != null) frag.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null)
                    dismiss()
                }
            }, 400)
        }

        submit.setOnClickListener {
            if (isValid()) {
                hideSoftKeyboard(powerbox_id_input_edittext)
                // The id is passed trimmed, together with couponCode unchanged.
                onScanListener.onScan(
                    powerbox_id_input_edittext.text.toString().trim(),
                    couponCode
                )
                dismiss()
            }
        }
    }

    fun setScanListener(onScanListener: ScannerBNDrawerFragment.OnScanListener) {
        this.onScanListener = onScanListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        hideSoftKeyboard(powerbox_id_input_edittext)
        hideKeyboard()

    }

    // Empty text gets its own message; non-empty text must pass isCyvazoBox. Each failure moves
    // focus back to the input.
    private fun isValid(): Boolean {
        if (powerbox_id_input_edittext.text.isEmpty()) {
            powerbox_id_input_edittext.requestFocus()
            error(getString(R.string.error_message_empty_cyvazo_box))
            return false
        }
        if (!powerbox_id_input_edittext.text.toString().isCyvazoBox()) {
            powerbox_id_input_edittext.requestFocus()
            error(getString(R.string.please_enter_valid_cyvazo_box_id))
            return false
        }
        return true
    }

    // Shows the message as an error snackbar on this fragment's view.
    fun error(msg: String) = ToastUtil.errorSnackbar(msg, view)
}
