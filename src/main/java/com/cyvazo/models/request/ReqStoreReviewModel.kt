/*
 * Nested store review sent inside a review request; every field but subscribed starts null.
 */
package com.cyvazo.models.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ReqStoreReviewModel : Serializable {
    @SerializedName("rating")
    @Expose
    var rating: Int? = null

    @SerializedName("storeId")
    @Expose
    var storeId: String? = null

    /**
     * Never null, so false is sent unless set.
     */
    @SerializedName("subscribed")
    @Expose
    var subscribed: Boolean =  false

    @SerializedName("userId")
    @Expose
    var userId: String? = null

}
