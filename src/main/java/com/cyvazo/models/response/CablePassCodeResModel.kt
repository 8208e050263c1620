/*
 * Cable pass code reply; each field is null when the JSON omits it.
 */
package com.cyvazo.models.response

import com.google.gson.annotations.SerializedName

data class CablePassCodeResModel (
    @SerializedName("passCode" ) var passCode      : String?  = null,
    @SerializedName("sessionActive" ) var sessionActive : Boolean? = null,
)
