@file:JvmName("SpannableKt")

package com.cyvazo.utils

import android.text.SpannableString

/**
 * Same as Spannable.getSpannable, callable on the list.
 */
fun List<Spannable.Span>.toSpannable(): SpannableString {
    return Spannable.getSpannable(this)
}
