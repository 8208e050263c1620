/*
 * One transaction inside a consolidated row; Gson fills each field from the JSON key named above
 * it.
 */
package com.cyvazo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TransactionSubModel {
    @SerializedName("type")
    @Expose
    var type: String = ""

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("amount")
    @Expose
    var amount: String? = null
}
