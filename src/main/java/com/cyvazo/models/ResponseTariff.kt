/*
 * Gson model for base rates and plans; both lists start empty, but an explicit JSON null still
 * sets them to null.
 */
package com.cyvazo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ResponseTariff {
    @SerializedName("baseRates")
    @Expose
    var baseRates: ArrayList<BaseRate>? = arrayListOf()

    @SerializedName("plans")
    @Expose
    var plans: ArrayList<Plan>? = arrayListOf()
}
