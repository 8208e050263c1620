package com.cyvazo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One place suggestion from the Places autocomplete answer.
 */
class Prediction : Serializable {
    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("place_id")
    @Expose
    var placeId: String? = null
}
