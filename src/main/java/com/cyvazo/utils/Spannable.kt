/*
 * Builds one styled SpannableString from an ordered list of pieces. The texts are joined, then
 * each piece's stretch is found and given click, underline, bold or italic and color spans. Last,
 * the first ₹ sign gets a span built with the default normal typeface. toSpannable is a list
 * shorthand for the same call.
 */
package com.cyvazo.utils

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View

object Spannable {

    enum class Type {
        BOLD, ITALIC, BOLD_ITALIC, UNDERLINE, NONE
    }

    /**
     * Only spanString is fixed, and the click handler receives that same text back.
     */
    class Span(val spanString: String, var spanType: Type = Type.NONE, var color : Int? = null, var onClick: ((click: String) -> Unit)? = null)

    @JvmStatic
    fun getSpannable(spanList: List<Span>): SpannableString {

        var spannableString = (spanList.joinToString("") { it.spanString })
        val spannable = SpannableString(spannableString)

        /**
         * Each piece is looked for from where the previous one ended, so it gets its own stretch
         * even when its text also appears earlier. Example: "Pay " + "₹50" joins to "Pay ₹50", and
         * the second piece covers 4 until 7.
         */
        var nextIndex = 0
        spanList.forEach { span ->
            val startIndex = spannableString.indexOf(span.spanString, nextIndex)
            val endIndex = span.spanString.length + startIndex
            nextIndex = endIndex

            // An UNDERLINE piece without a handler still gets a ClickableSpan, whose click then
            // does nothing. Clicks arrive only when the TextView has a movement method such as
            // LinkMovementMethod.
            if (span.onClick != null || span.spanType == Type.UNDERLINE) {
                val clickableSpan: ClickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        span.onClick?.invoke(span.spanString)
                    }

                    // Not calling super skips ClickableSpan's default link color and underline, so
                    // only UNDERLINE pieces look different.
                    override fun updateDrawState(ds: TextPaint) {
                        if (span.spanType == Type.UNDERLINE) {
                            ds.isUnderlineText = true
                        }
                    }
                }
                spannable.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            if (span.spanType == Type.BOLD) {
                val boldSpan = StyleSpan(Typeface.BOLD)

                spannable.setSpan(boldSpan , startIndex , endIndex ,
                    0)
            }

            if (span.spanType == Type.ITALIC) {
                val italicSpan = StyleSpan(Typeface.ITALIC)

                spannable.setSpan(italicSpan , startIndex , endIndex ,
                    0)
            }

            // Two separate StyleSpans on the same stretch render together as bold italic.
            if (span.spanType == Type.BOLD_ITALIC) {
                val boldSpan = StyleSpan(Typeface.BOLD)
                val italicSpan = StyleSpan(Typeface.ITALIC)

                spannable.setSpan(boldSpan , startIndex , endIndex ,
                    0)

                spannable.setSpan(italicSpan , startIndex , endIndex ,
                    0)
            }

            if (span.spanType == Type.NONE) {
                val noneSpan = StyleSpan(Typeface.NORMAL)

                spannable.setSpan(noneSpan , startIndex , endIndex ,
                    0)
            }

            // The color is applied on top of whatever type the piece has.
            span.color?.let {
                spannable.setSpan(ForegroundColorSpan(it) , startIndex,  endIndex , 0)
            }
        }

        /**
         * Only the first ₹ in the whole text gets this span, because indexOf returns the first
         * match.
         */
        if (spannable.contains("₹")){
            val tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)

            val typefaceSpan = CustomTypefaceSpan("", tf)

            spannable.setSpan(
                typefaceSpan,
                spannable.indexOf("₹"),
                spannable.indexOf("₹") + 1,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }

        return spannable
    }
}

fun List<Spannable.Span>.toSpannable(): SpannableString {
    return Spannable.getSpannable(this)
}
