package com.cyvazo.utils

import android.app.NotificationChannel

import com.google.android.material.textview.MaterialTextView
import com.cyvazo.activities.home.HomeActivity

/**
 * Each m overload forwards one framework call; NotificationChannel requires API 26, so callers
 * check the version first.
 */
object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(homeActivity: HomeActivity, str: String): Int {
        return homeActivity.checkSelfPermission(str)
    }

    @JvmStatic
    fun m(str: String, charSequence: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(str, charSequence, i)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(materialTextView: MaterialTextView, i: Int) {
        materialTextView.setTextAppearance(i)
    }
}
