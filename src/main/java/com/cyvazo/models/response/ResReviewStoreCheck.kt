/*
 * Response saying whether a store review applies, with the store's id, name and logo URL; every
 * field is null until Gson fills it.
 */
package com.cyvazo.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ResReviewStoreCheck : Serializable {
    @SerializedName("applicable")
    @Expose
    var applicable: Boolean? = null

    @SerializedName("logoURL")
    @Expose
    var logoURL: String? = null

    @SerializedName("storeId")
    @Expose
    var storeId: String? = null

    @SerializedName("storeName")
    @Expose
    var storeName: String? = null

}
