/*
 * Order body that Gson writes under the listed JSON keys, carrying the amount as text, a status,
 * ids and the Razorpay order and payment ids. Every field is nullable and starts as null.
 */
package com.cyvazo.models.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ReqCreateOrder: Serializable {
    @Expose
    @SerializedName("amount")
    var amount: String? = null
    @Expose
    @SerializedName("currentStatus")
    var currentStatus: String? = null
    @Expose
    @SerializedName("id")
    var id: String? = null
    @Expose
    @SerializedName("razorpayOrderId")
    var razorpayOrderId: String? = null
    @Expose
    @SerializedName("razorpayPaymentId")
    var razorpayPaymentId: String? = null
    @Expose
    @SerializedName("userId")
    var userId: String? = null
}
