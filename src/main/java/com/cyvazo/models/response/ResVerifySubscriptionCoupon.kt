package com.cyvazo.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * code is "VALID_COUPON" or "INVALID_COUPON"; couponModel describes a valid coupon.
 */
class ResVerifySubscriptionCoupon : Serializable {
    @SerializedName("code")
    @Expose
    var code: String? = null

    @SerializedName("couponModel")
    @Expose
    var couponModel: CouponModel? = null

    /**
     * type is "ABSOLUTE" (value in rupees) or "PERCENT"; value is numeric text.
     */
    class CouponModel : Serializable {
        @SerializedName("code")
        @Expose
        var code: String? = null

        @SerializedName("type")
        @Expose
        var type: String? = null

        @SerializedName("value")
        @Expose
        var value: String? = null
    }
}
