/*
 * Coupon record that Gson maps from the JSON keys named in @SerializedName, with @Expose marking
 * each field for Gson's expose-only filtering. Keys absent from the JSON leave the defaults: zero
 * for numbers and empty strings for text.
 */
package com.cyvazo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Coupon: Serializable {
    @SerializedName("availableDuration")
    @Expose
    var availableDuration: Int = 0
    @SerializedName("value")
    @Expose
    var value: Int = 0
    @SerializedName("id")
    @Expose
    var id: String = ""
    @SerializedName("type")
    @Expose
    var type: String = ""
    @SerializedName("name")
    @Expose
    var name: String = ""
    @SerializedName("description")
    @Expose
    var description: String = ""
    @SerializedName("code")
    @Expose
    var code: String = ""
    /**
     * expiredDate is kept as raw text, and no date parsing happens here.
     */
    @SerializedName("expiredDate")
    @Expose
    var expiredDate: String = ""
}
