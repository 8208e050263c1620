package com.cyvazo.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

object KeyboardVisibilityEvent {

    /**
     * The keyboard counts as open when it hides more than 15% of the window's root view.
     */
    private const val KEYBOARD_MIN_HEIGHT_RATIO = 0.15

    /**
     * Calls listener with the keyboard's state each time it opens or closes in activity. The
     * listener stays registered until the activity's views go away.
     */
    fun setEventListener(activity: Activity, listener: (Boolean) -> Unit) {
        val rootView = activity.findViewById<View>(android.R.id.content).rootView
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            private var wasOpened = false

            override fun onGlobalLayout() {
                val visible = Rect()
                rootView.getWindowVisibleDisplayFrame(visible)
                val hiddenHeight = rootView.height - visible.height()
                val isOpen = hiddenHeight > rootView.height * KEYBOARD_MIN_HEIGHT_RATIO
                if (isOpen != wasOpened) {
                    wasOpened = isOpen
                    listener(isOpen)
                }
            }
        })
    }
}
