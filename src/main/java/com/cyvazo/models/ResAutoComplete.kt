/*
 * Gson model for an autocomplete reply: a nullable prediction list and a status string, both left
 * null when their keys are absent.
 */
package com.cyvazo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class ResAutoComplete: Serializable {
    @SerializedName("predictions")
    @Expose
    var predictions: ArrayList<Prediction>? = null
    @SerializedName("status")
    @Expose
    var status: String? = null
}
