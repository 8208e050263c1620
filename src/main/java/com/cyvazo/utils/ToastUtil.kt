/*
 * Shows long-lasting TSnackbar messages on a given view, with a red background for errors, grey
 * for info and green for success.
 */
package com.cyvazo.utils

import android.graphics.Color
import android.view.View
import com.cyvazo.view.TSnackbar

object ToastUtil {
    /**
     * Only errorSnackbar stores its bar here, so dismiss can hide just the latest error message,
     * never info or success ones.
     */
    private var snackbar: TSnackbar? = null

    const val SNACK_ERROR_COLOR = "#FF164C" // pinkish red
    const val SNACK_SUCCESS_COLOR = "#87cc6c" // green
    const val SNACK_INFO_COLOR = "#343434"  // blackish grey

    fun errorSnackbar(message: String, view: View?) {
        // view must be non-null, because the !! throws otherwise.
        snackbar = TSnackbar.make(view!!, message, TSnackbar.LENGTH_LONG)
        snackbar!!.view.setBackgroundColor(Color.parseColor(SNACK_ERROR_COLOR))
        snackbar!!.show()
    }

    fun dismiss() {
        snackbar?.dismiss()
    }

    fun infoSnackbar(message: String, view: View?) {
        val snack = TSnackbar.make(view!!, message, TSnackbar.LENGTH_LONG)
        snack.view.setBackgroundColor(Color.parseColor(SNACK_INFO_COLOR))
        snack.show()
    }

    fun successSnackbar(message: String, view: View?) {
        val snack = TSnackbar.make(view!!, message, TSnackbar.LENGTH_LONG)
        snack.view.setBackgroundColor(Color.parseColor(SNACK_SUCCESS_COLOR))
        snack.show()
    }

}
