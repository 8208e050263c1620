/*
 * A request body that callers fill field by field before sending; Gson writes each field under its
 * @SerializedName key, and Serializable lets the object be put in an Intent or Bundle.
 */
package com.cyvazo.models.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Pays a subscription from the wallet. The coupon fields stay null when no coupon was applied.
 */
class ReqSubscriptionAppliedCouponModel : Serializable {
    @Expose
    @SerializedName("amount")
    var amount: String? = null
    @Expose
    @SerializedName("paymentType")
    var paymentType: String? = null
    @Expose
    @SerializedName("planId")
    var planId: String? = null
    @Expose
    @SerializedName("type")
    var type: String? = null
    @Expose
    @SerializedName("userId")
    var userId: String? = null
    @Expose
    @SerializedName("userState")
    var userState: String? = null
    @Expose
    @SerializedName("couponCode")
    var couponCode: String? = null
    @Expose
    @SerializedName("couponType")
    var couponType: String? = null
    /**
     * Unlike the other fields this is a Double, so Gson writes it as a JSON number rather than
     * text.
     */
    @Expose
    @SerializedName("couponValue")
    var couponValue: Double? = null
}
