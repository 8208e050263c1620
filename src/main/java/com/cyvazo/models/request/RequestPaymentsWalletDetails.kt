/*
 * Holds a wallet payment request for Gson: the sum in two forms, optional coupon details, payment
 * type and plan id.
 */
package com.cyvazo.models.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class RequestPaymentsWalletDetails: Serializable {
    /**
     * Amounts are strings, not numbers, so they keep whatever text the caller puts in.
     */
    @SerializedName("amount")
    @Expose
    var amount: String? = null

    @SerializedName("amountInPaisa")
    @Expose
    var amountInPaisa: String? = null

    @SerializedName("couponCode")
    @Expose
    var couponCode: String? = null

    @SerializedName("couponType")
    @Expose
    var couponType: String? = null

    @SerializedName("couponValue")
    @Expose
    var couponValue: String? = null

    @SerializedName("paymentType")
    @Expose
    var paymentType: String? = null

    @SerializedName("planId")
    @Expose
    var planId: String? = null
}
