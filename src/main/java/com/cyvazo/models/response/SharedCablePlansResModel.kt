/*
 * Describes one cable plan as parsed from JSON, with each property filled by Gson from the key
 * named in its annotation.
 */
package com.cyvazo.models.response

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a null default, so Kotlin gives the class a no-argument constructor; any key
 * missing from the JSON leaves its property null.
 */
data class SharedCablePlansResModel(
    @SerializedName("id")
    var id: String? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("description")
    var description: String? = null,

    @SerializedName("amount")
    var amount: Int? = null,

    @SerializedName("period")
    var period: String? = null,

    @SerializedName("interval")
    var interval: Int? = null,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("createdAt")
    var createdAt: String? = null,

    @SerializedName("updatedAt")
    var updatedAt: String? = null,

    @SerializedName("active")
    var active: Boolean? = null,

    @SerializedName("discount")
    var discount: Int? = null,

    @SerializedName("isGroupPlan")
    var isGroupPlan: Boolean? = null,

    @SerializedName("memberLimit")
    var memberLimit: Int? = null,

    @SerializedName("actualAmount")
    var actualAmount: Int? = null
)
