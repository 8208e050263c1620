/*
 * Shows a Snackbar whose stock content is replaced by a custom inflated layout. A caller sets
 * options on the Builder, and build() copies them into a new instance and calls init(). init()
 * creates the Snackbar on the parent view, clears its children and adds the custom layout.
 * showSnackbar and showSuccessSnack then find the text and container views by id inside that
 * layout, set the message and background colour, and show the Snackbar. Either show method can be
 * called again on the same instance to re-show it with new text.
 */
package com.cyvazo.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.cyvazo.R

/**
 * The constructor is private, so instances come only from Builder.build(), which guarantees that
 * parentView is set and init() has run.
 */
class CustomSnackBar private constructor(private var context: Context) {

    private lateinit var parentView: View
    private var duration: Int = 0
    private var backgroundColor: Int = 0

    companion object {

        class Builder(private val context: Context) {
            private var parentView: View? = null
            /**
             * Defaults to 0, which equals Snackbar.LENGTH_LONG; LENGTH_SHORT (-1),
             * LENGTH_INDEFINITE (-2) or a millisecond count can be passed instead.
             */
            private var duration: Int = 0
            private var isFromTop = false
            private var backgroundColor: Int = 0

            init {
                backgroundColor = ContextCompat.getColor(context, R.color.error)
            }

            /**
             * Each setter ignores a null argument and keeps the earlier value or the default, so
             * callers can pass optional values straight through; apply returns the Builder for
             * chaining.
             */
            fun setParentView(parentView: View?) = apply {
                if (parentView != null) {
                    this.parentView = parentView
                }
            }

            fun setDuration(duration: Int?) = apply {
                if (duration != null) {
                    this.duration = duration
                }
            }

            fun setBackgroundColor(color: Int?) = apply {
                if (color != null) {
                    this.backgroundColor = color
                }
            }

            fun setIsFromTop(isFromTop: Boolean?) = apply {
                if (isFromTop != null) {
                    this.isFromTop = isFromTop
                }
            }

            fun build(): CustomSnackBar {
                val customSnackBar = CustomSnackBar(context)
                // A parent view is required because Snackbar.make needs one to attach to; if
                // setParentView never received a non-null view, build() throws here before init()
                // runs.
                customSnackBar.parentView = parentView ?: throw UninitializedPropertyAccessException("parentView")
                customSnackBar.duration = duration
                customSnackBar.backgroundColor = backgroundColor
                customSnackBar.isFromTop = isFromTop
                customSnackBar.init()
                return customSnackBar
            }
        }
    }

    val SNACK_ERROR_COLOR: String = "#FF164C"
    val SNACK_SUCCESS_COLOR: String = "#87cc6c"
    val SNACK_INFO_COLOR: String = "#343434"
    private var isFromTop = false

    private var customSnackBar: Snackbar? = null

    fun init() {
        customSnackBar = Snackbar.make(parentView, "", duration)
        customSnackBar?.also {
            // Zeroing the padding and removing every child drops the stock message and action
            // views, so only the inflated layout added below shows, edge to edge.
            it.view.setPadding(0, 0, 0, 0)
            val snackView = it.view as ViewGroup
            snackView.removeAllViews()
            val customSnackView =
                LayoutInflater.from(it.context).inflate(R.layout.custom_snackbar_view, null)
            val layoutMain = customSnackView.findViewById<LinearLayout>(R.id.ll_snack_main)
            layoutMain?.also { main ->
                if (isFromTop) main.rotation = 180f
                main.setBackgroundColor(
                    ContextCompat.getColor(
                        main.context,
                        R.color.error
                    )
                )
            }
            val textSnackBar = customSnackView.findViewById<TextView>(R.id.tv_snackbar_text)
            textSnackBar?.also { tv ->
                tv.text = ""
            }
            it.view.let { view ->
                val viewGroup = view as ViewGroup
                viewGroup.addView(customSnackView)
            }
        }
    }

    /**
     * Does nothing if customSnackBar is null. Each call looks up the views by id again, sets the
     * error background and the message, then shows the Snackbar.
     */
    fun showSnackbar(message: String) {
        customSnackBar?.also { snack ->
            val layoutMain = snack.view.findViewById<LinearLayout>(R.id.ll_snack_main)
            layoutMain?.also { main ->
                main.setBackgroundColor(
                    ContextCompat.getColor(
                        main.context,
                        R.color.error
                    )
                )
            }
            val textSnackBar = snack.view.findViewById<TextView>(R.id.tv_snackbar_text)
            textSnackBar?.also { tv ->
                tv.text = message
            }
        }
        customSnackBar?.show()
    }

    /**
     * Works like showSnackbar but uses the snack_info_color background. The colour stays on the
     * instance, so a later showSnackbar call switches it back to the error colour.
     */
    fun showSuccessSnack(message: String) {
        customSnackBar?.also { sck ->
            sck.view.findViewById<TextView>(R.id.tv_snackbar_text)
                ?.also {
                    it.text = message
                }
            val layoutMain = sck.view.findViewById<LinearLayout>(R.id.ll_snack_main)
            layoutMain?.also { main ->
                main.setBackgroundColor(
                    ContextCompat.getColor(
                        main.context,
                        R.color.snack_info_color
                    )
                )
            }

        }
        customSnackBar?.show()
    }

}
