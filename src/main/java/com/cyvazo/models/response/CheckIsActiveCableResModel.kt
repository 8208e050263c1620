/*
 * Same two fields as the pass code reply, declared in reverse order; each may be null.
 */
package com.cyvazo.models.response

import com.google.gson.annotations.SerializedName

data class CheckIsActiveCableResModel (
    @SerializedName("sessionActive" ) var sessionActive : Boolean? = null,
    @SerializedName("passCode"      ) var passCode      : String?  = null
)
