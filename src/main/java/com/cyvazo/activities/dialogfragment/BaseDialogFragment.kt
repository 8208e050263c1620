package com.cyvazo.activities.dialogfragment

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import com.cyvazo.utils.ToastUtil

open class BaseDialogFragment : DialogFragment()  {

    /**
     * Handles the event triggering when the dialog is dismissed.
     * @param dialog The dialog being dismissed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Hides any keyboard opened inside the dialog so it does not stay up over the activity.
        hideKeyboard()
    }

    /**
     * Hides the soft keyboard using the passed `view`'s window token.
     * @param view The view whose window token is used.
     */
    fun hideSoftKeyboard(view: View) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Hides the keyboard
     */
    fun hideKeyboard() {
        val currentFocus = activity?.currentFocus
        if (dialog == null) return
        // Nothing happens once the dialog is gone. When no view in the activity has focus, a new
        // View on the dialog's context supplies the token instead.
        hideSoftKeyboard(currentFocus ?: View(dialog?.context))
    }

    /* Display the error message */
    fun errorToast(msg: String) {
        // Snackbars need the fragment's view, so before onCreateView or after the view is
        // destroyed these messages are silently dropped.
        view?.let {
            ToastUtil.errorSnackbar(msg, it)
        }

    }
    /* Display the sucess message */
    fun sucesstoast(msg: String) {
        view?.let {
            ToastUtil.successSnackbar(msg, it)
        }

    }
    /* Display the info message */
    fun infoToast(msg: String) {
        view?.let {
            ToastUtil.infoSnackbar(msg, it)
        }

    }
}
