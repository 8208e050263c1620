package com.cyvazo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One tariff rate: price per unit ("hour" or "day").
 */
class BaseRate {
    @SerializedName("unit")
    @Expose
    var unit: String? = null

    @SerializedName("price")
    @Expose
    var price: Int? = null
}
