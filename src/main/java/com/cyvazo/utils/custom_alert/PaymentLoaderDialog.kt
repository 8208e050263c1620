/*
 * Shows a non-cancelable in-progress dialog from a fixed layout, optionally with a message. Its
 * Builder copies the message and listener into a new instance through the private constructor and
 * calls init. init inflates the view, fills in the text and creates the AlertDialog; show and
 * dismiss then forward to that AlertDialog. Because it cannot be cancelled, it stays up until
 * dismiss is called on the instance.
 */
package com.cyvazo.utils.custom_alert

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvazo.R

class PaymentLoaderDialog {

    private var dialog: AlertDialog? = null
    private var infoString: String? = null

    private var listener: DialogActionListener?=null
    private  lateinit var context: Context

    private  constructor(context: Context){
        this.context=context
    }
    interface DialogActionListener {
        fun onDialogButtonClicked()
    }
    constructor()
    private fun init(){
        val view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_payment_in_progress, null)
        view?.apply {
            infoString?.let {
                // With no info string the layout's own text is left as it is; openPaymentLoader
                // never sets one.
                findViewById<TextView>(R.id.tv_info_text)?.text = it
            }

        }
        // setCancelable(false) blocks back presses and outside touches, so the loader cannot be
        // closed by the user while it is shown.
        this.dialog = AlertDialog.Builder(context).setView(view).setCancelable(false).create()
        this.dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    fun show() {
        this.dialog?.show()
    }

    fun dismiss() {
        this.dialog?.dismiss()
    }
    companion object {
        class Builder(private val context:Context){
            private var infoString: String? = null
            private var listener: DialogActionListener?=null

            fun setInfoText(infoText: String?):Builder
            {
                infoString=infoText
                return this
            }

            fun setListener(listener: DialogActionListener?):Builder{
                this.listener=listener
                return this
            }
            fun build():PaymentLoaderDialog{
                val dialog=PaymentLoaderDialog(context)
                dialog.infoString = this.infoString
                dialog.listener = this.listener
                dialog.init()
                return dialog
            }
        }
    }

}
