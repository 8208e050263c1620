/*
 * Shows a non-cancelable payment result dialog with a message, an icon and a tinted okay button.
 * The Builder starts from an error icon and a black color resource and replaces either only when
 * given a non-null id. It then copies everything into a new instance and calls init, which fills
 * and wires the inflated view and creates the AlertDialog. Tapping okay calls the listener and
 * then dismisses; show and dismiss forward to the AlertDialog.
 */
package com.cyvazo.utils.custom_alert

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvazo.R

class PaymentStatusAlertDialog {

    private var dialog: AlertDialog? = null
    private var infoString: String? = null

    private var listener: DialogActionListener?=null
    /**
     * A drawable resource id, set as the icon view's background rather than its image.
     */
    private var iconRes = R.drawable.ic_error_round
    /**
     * A color resource id, not a packed color value; init resolves it through the resources.
     */
    private  var cardBackgroundColor =R.color.black
    private  lateinit var context: Context

    private  constructor(context: Context){
        this.context=context
    }
    interface DialogActionListener {
        fun onDialogButtonClicked()
    }
    constructor()
    private fun init(){
        val view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_payment, null)
        view?.apply {
            infoString?.let {
                findViewById<TextView>(R.id.tv_info_text)?.text = it
            }

            findViewById<ImageView>(R.id.iv_icon)?.setBackgroundResource(iconRes)

            // This color becomes the okay button's background tint.
            findViewById<Button>(R.id.btn_okay)?.backgroundTintList =
                view.context.resources.getColorStateList(cardBackgroundColor)

            // The callback runs first, then the dialog closes, so the listener cannot keep it
            // open.
            findViewById<Button>(R.id.btn_okay)?.setOnClickListener {
                listener?.onDialogButtonClicked()
                dismiss()
            }
        }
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
            private var iconRes = R.drawable.ic_error_round
            private  var cardBackgroundColor =R.color.black

            /**
             * A null id keeps the current icon, so openPaymentDialog can pass null to get the
             * error icon; setBackgroundColor treats null the same way.
             */
            fun setIcon(iconRes: Int?):Builder{
                iconRes?.let {
                    this.iconRes=it
                }
                return this
            }
            fun setBackgroundColor(backgroundColor: Int?):Builder{
                backgroundColor?.let {
                    this.cardBackgroundColor=it
                }
                return this
            }

            fun setInfoText(infoText: String?):Builder
            {
                infoString=infoText
                return this
            }

            fun setListener(listener: DialogActionListener?):Builder{
                this.listener=listener
                return this
            }
            fun build():PaymentStatusAlertDialog{
                val dialog=PaymentStatusAlertDialog(context)
                dialog.infoString = this.infoString
                dialog.iconRes=this.iconRes
                dialog.cardBackgroundColor=this.cardBackgroundColor
                dialog.listener = this.listener
                dialog.init()
                return dialog
            }
        }
    }

}
