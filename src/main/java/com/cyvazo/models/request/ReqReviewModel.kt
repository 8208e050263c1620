/*
 * Holds the body of a review request that Gson turns into JSON, with an optional nested store
 * review sent as its own object.
 */
package com.cyvazo.models.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ReqReviewModel : Serializable {
    @SerializedName("feedback")
    @Expose
    var feedback: String? = null

    @SerializedName("rating")
    @Expose
    var rating: Int? = null

    @SerializedName("reviewTags")
    @Expose
    var reviewTags: String? = null

    @SerializedName("storeReview")
    @Expose
    var storeReview: ReqStoreReviewModel? = null
}
