package com.cyvazo.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A power cable plan. interval is the plan's duration, sent back when the cable is unlocked.
 */
class ResSelectedPlan : Serializable {
    @SerializedName("amount")
    @Expose
    var amount: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("interval")
    @Expose
    var interval: String? = null
}
