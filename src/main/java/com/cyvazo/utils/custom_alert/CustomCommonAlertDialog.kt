/*
 * Builds a non-cancelable alert with an optional title, a message given as plain or styled text,
 * and up to two buttons. Callers fill the nested Builder. Its build copies every setting into a
 * new instance through the private constructor and then runs init, so the view is inflated and
 * wired once, before show is called. init hides each text view or button whose value is empty, and
 * each button runs its listener and then dismisses. show and dismiss only forward to the
 * AlertDialog made in init.
 */
package com.cyvazo.utils.custom_alert

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.cyvazo.R

class CustomCommonAlertDialog {

    /**
     * Set by init, which build always calls, so an instance from build is never left without one;
     * show and dismiss do nothing while it is null.
     */
    var dialog: AlertDialog? = null
    private var infoString: String? = null
    private var titleString:String? = null
    private var positiveString:String? = null
    private var negativeString:String? = null

    private var positiveListener: PositiveActionListener?=null
    private var negativeListener: NegativeActionListener?=null
    private var spannableString: SpannableString ?= null
    private  lateinit var context: Context

    private  constructor(context: Context){
        this.context=context
    }
    interface PositiveActionListener {
        fun onPositiveButtonClick() {}
    }
    interface NegativeActionListener {
        fun onNegativeButtonClick() {}
    }
    constructor()
    private fun init(){
        val view = LayoutInflater.from(context).inflate(R.layout.custom_common_alert_dialog, null)
        view?.apply {
            // A null title leaves the layout's own title view as it is, while an empty one hides
            // it; openCommonAlertDialog passes an empty default, so its title is hidden unless one
            // is given.
            titleString?.let {
                if(it.isEmpty())
                {
                    findViewById<AppCompatTextView>(R.id.tv_title_text)?.visibility = View.GONE
                }
                else
                {
                    findViewById<AppCompatTextView>(R.id.tv_title_text)?.text = it
                }
            }
            // The message view is hidden only when both sources are null or empty; when both are
            // set, the spannable is applied second and replaces the plain text.
            if(infoString.isNullOrEmpty() && spannableString.isNullOrEmpty())
                findViewById<AppCompatTextView>(R.id.tv_info_text)?.visibility = View.GONE
            else {
                infoString?.let {
                    findViewById<AppCompatTextView>(R.id.tv_info_text)?.text  = it
                }
                spannableString?.let {
                    findViewById<AppCompatTextView>(R.id.tv_info_text)?.text  = it
                }
            }

            // isNullOrEmpty treats null and "" alike, so a button without text is hidden and
            // cannot be tapped.
            if(positiveString.isNullOrEmpty())
            {
                findViewById<Button>(R.id.btn_positive)?.visibility = View.GONE
            }
            else
            {
                findViewById<Button>(R.id.btn_positive)?.text = positiveString
            }
            if(negativeString.isNullOrEmpty())
            {
                findViewById<Button>(R.id.btn_negative)?.visibility = View.GONE
            }
            else
            {
                findViewById<Button>(R.id.btn_negative)?.text = negativeString
            }
            // The listener runs before dismiss, so its callback sees the dialog still showing;
            // with a null listener the tap only dismisses.
            findViewById<Button>(R.id.btn_positive)?.setOnClickListener {
                positiveListener?.onPositiveButtonClick()
                dismiss()
            }
            findViewById<Button>(R.id.btn_negative)?.setOnClickListener {
                negativeListener?.onNegativeButtonClick()
                dismiss()
            }
        }
        // Not cancelable, so back presses and outside touches do not close it; only the visible
        // buttons or a call to dismiss on this instance do.
        this.dialog = AlertDialog.Builder(context).setView(view).setCancelable(false).create()
        // The transparent window background lets only the inflated layout's own drawing show, in
        // place of the default dialog window background.
        this.dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    fun show() {
        this.dialog?.show()
    }

    fun dismiss() {
        this.dialog?.dismiss()
    }
    companion object {
        /**
         * Keeps settings in its own fields and touches no dialog until build, so setter order
         * matters only where two setters write the same field.
         */
        class Builder(private val context:Context){
            private var infoString: String? = null
            private var titleString:String? = null
            private var positiveString:String? = null
            private var negativeString:String? = null
            private var spannableString: SpannableString?=null
            private var positiveListener: PositiveActionListener?=null
            private var negativeListener: NegativeActionListener?=null

            fun setTitle(title:String?):Builder
            {
                titleString = title
                return this
            }

            fun setInfoText(infoText: String?):Builder
            {
                infoString=infoText
                return this
            }

            fun setPositiveButtonText(positiveString: String?):Builder{
                this.positiveString=positiveString
              return this
            }
            fun setNegativeButtonText(negativeString: String?):Builder{
                this.negativeString=negativeString
                return this
            }
            /**
             * Also writes positiveString, so whichever of this and setPositiveButtonText runs last
             * decides the button text.
             */
            fun setPositiveListener(positiveText: String?, positiveActionListener: PositiveActionListener?):Builder{
                this.positiveString=positiveText
                positiveListener=positiveActionListener
                return this
            }
            fun setNegativeListener(negative: String?, negativeActionListener: NegativeActionListener?):Builder{
                negativeString=negative
                negativeListener=negativeActionListener
                return this
            }

            fun setSpannable(spannableString: SpannableString?):Builder{
                this.spannableString=spannableString
                return this
            }
            /**
             * Copies all fields before init because init reads them to fill the view; each call
             * returns a new dialog that is not yet shown.
             */
            fun build():CustomCommonAlertDialog{
                val dialog=CustomCommonAlertDialog(context)
                dialog.positiveListener=this.positiveListener
                dialog.negativeListener=this.negativeListener
                dialog.infoString = this.infoString
                dialog.titleString=this.titleString
                dialog.positiveString = this.positiveString
                dialog.negativeString = this.negativeString
                dialog.spannableString = this.spannableString
                dialog.init()
                return dialog
            }
        }
    }

}
