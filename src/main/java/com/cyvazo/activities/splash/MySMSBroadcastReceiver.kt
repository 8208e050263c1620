/*
 * Receives SMS Retriever broadcasts and hands the one-time code from a delivered message to one
 * registered listener. A caller registers through initOTPListener. onReceive then acts only on the
 * retrieved-SMS action with a success status, takes the second space-separated word and passes it
 * to onOTPReceived.
 */
package com.cyvazo.activities.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class MySMSBroadcastReceiver : BroadcastReceiver() {

    private var otpReceiver: OTPReceiveListener? = null

    fun initOTPListener(receiver: OTPReceiveListener) {
        otpReceiver = receiver
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            // The extras are asserted non-null, so a retrieved-SMS broadcast without extras throws
            // here; any status other than SUCCESS falls through the when and is ignored.
            val status = extras!!.get(SmsRetriever.EXTRA_STATUS) as Status
            when (status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val message = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String
                    Log.d("OTP_Message", message)
                    if (otpReceiver != null) {
                        // The OTP is expected as the second space-separated word of the SMS
                        val otpArr = message.split(" ")
                        // For the message "Code 4821 valid" the split gives three words and "4821"
                        // is delivered; a one-word message delivers nothing.
                        if (otpArr.size > 1)
                            otpReceiver?.onOTPReceived(otpArr[1])
                    }
                }
            }
        }
    }

    interface OTPReceiveListener {
        fun onOTPReceived(otp: String)
    }
}
