/*
 * Offers one-call helpers that each build a dialog through its Builder, show it at once and return
 * it so the caller can dismiss it later.
 */
package com.cyvazo.utils.custom_alert

import android.content.Context
import android.text.SpannableString
import com.cyvazo.utils.logd

object CustomProgressUtil {
    fun openPaymentDialog(
        context: Context,
        infoText: String="",
        iconRes: Int?,
        backgroundColor: Int?,
        listener: PaymentStatusAlertDialog.DialogActionListener?
    ): PaymentStatusAlertDialog {
        val dialog = PaymentStatusAlertDialog.Companion.Builder(context)
            .setInfoText(infoText)
            .setIcon(iconRes)
            .setBackgroundColor(backgroundColor)
            .setListener(listener)
            .build()

        // Only this helper guards show: an exception thrown while showing is logged by its message
        // (nothing is logged when the message is null), and the built dialog is still returned.
        try{
            dialog.show()
        }catch (e:Exception)
        {
            e.message?.let {
                logd(it)
            }
        }
        return dialog
    }
    fun openPaymentLoader(
        context: Context,
        listener: PaymentLoaderDialog.DialogActionListener?
    ): PaymentLoaderDialog {
        val dialog = PaymentLoaderDialog.Companion.Builder(context)
            .setListener(listener)
            .build()
        dialog.show()
        return dialog
    }

    fun openCommonAlertDialog(
        context: Context,
        title:String="",
        infoText: String="",
        positveButtonText:String="",
        negativeButtonText:String="",
        positiveListener: CustomCommonAlertDialog.PositiveActionListener?=null,
        negativeListener: CustomCommonAlertDialog.NegativeActionListener?=null,
        spannableString: SpannableString? =null
    ): CustomCommonAlertDialog {
        // With the empty-string defaults, init hides the title, message and both buttons, so a
        // call that gives no button text shows a dialog that no button can close.
        val dialog = CustomCommonAlertDialog.Companion.Builder(context)
            .setTitle(title)
            .setInfoText(infoText)
            .setPositiveListener(positveButtonText,positiveListener)
            .setNegativeListener(negativeButtonText,negativeListener)
            .setSpannable(spannableString)
            .build()
        dialog.show()
        return dialog
    }
}
