/*
 * Gson request body holding only an optional coupon code, null by default.
 */
package com.cyvazo.models.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ReqRentCyvazoBox: Serializable {
    @Expose
    @SerializedName("couponCode")
    var couponCode: String? = null
}
