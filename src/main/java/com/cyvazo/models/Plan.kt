package com.cyvazo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A subscription plan as listed in the tariff; interval is the plan's length in months.
 */
class Plan {
    @SerializedName("period")
    @Expose
    var period: String? = null

    @SerializedName("amount")
    @Expose
    var amount: Int? = null

    @SerializedName("actualAmount")
    @Expose
    var actualAmount: Int? = null

    @SerializedName("interval")
    @Expose
    var interval: Int? = null
}
