package com.cyvazo.utils.custom_alert

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object UIUtil {

    /**
     * Closes the soft keyboard of view's window. Does nothing without a context or a view.
     */
    fun hideKeyboard(context: Context?, view: View?) {
        if (context == null || view == null) return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
