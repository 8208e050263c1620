/*
 * Body for verifying a Razorpay payment, carrying the order id, payment id and signature under
 * Gson key names; all start as null.
 */
package com.cyvazo.models.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ReqOrderVerify: Serializable {
    @Expose
    @SerializedName("razorpayOrderId")
    var razorpayOrderId: String? = null
    @Expose
    @SerializedName("razorpayPaymentId")
    var razorpayPaymentId: String? = null
    @Expose
    @SerializedName("razorpaySignature")
    var razorpaySignature: String? = null
}
