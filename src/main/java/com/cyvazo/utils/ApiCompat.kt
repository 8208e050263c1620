/*
 * Thin wrappers over framework calls; @JvmStatic lets Java code call them as plain static methods.
 */
package com.cyvazo.utils

import android.app.NotificationChannel

import com.google.android.material.textview.MaterialTextView
import com.cyvazo.activities.home.HomeActivity

/**
 * Each function forwards one framework call; NotificationChannel requires API 26, so callers
 * check the version first.
 */
object ApiCompat {
    @JvmStatic
    fun checkSelfPermission(homeActivity: HomeActivity, permission: String): Int {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED;
        // Activity.checkSelfPermission needs API 23.
        return homeActivity.checkSelfPermission(permission)
    }

    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun setTextAppearance(materialTextView: MaterialTextView, resId: Int) {
        // The one-argument TextView.setTextAppearance needs API 23.
        materialTextView.setTextAppearance(resId)
    }
}
