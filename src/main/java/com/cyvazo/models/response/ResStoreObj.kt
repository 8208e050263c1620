package com.cyvazo.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A store's opening hours and available power banks.
 */
class ResStoreObj : Serializable {
    @SerializedName("operatingHours")
    @Expose
    var operatingHours: List<OperatingHour>? = null

    @SerializedName("totalAvailablePowerbanks")
    @Expose
    var totalAvailablePowerbanks: Int? = null

    /**
     * dayOfWeek runs from 0 (Sunday) to 6; the times read like "09:00AM".
     */
    class OperatingHour : Serializable {
        @SerializedName("dayOfWeek")
        @Expose
        var dayOfWeek: Int? = null

        @SerializedName("startTime")
        @Expose
        var startTime: String? = null

        @SerializedName("endTime")
        @Expose
        var endTime: String? = null
    }
}
