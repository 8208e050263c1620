/*
 * One offer from an offers list; imageUri upgrades the raw image address to https.
 */
package com.cyvazo.models.response

import com.google.gson.annotations.SerializedName

data class OffersListResModelItem(
    @SerializedName("description") val description: String,
    @SerializedName("header") val header: String,
    @SerializedName("id") val id: String,
    @SerializedName("imageUri") val _imageUri: String,
    @SerializedName("name") val name: String,
    @SerializedName("url") val url: String
){
    val imageUri: String
        get() = if (_imageUri.contains("https")) _imageUri else _imageUri.replace("http", "https")
}
