package com.cyvazo.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * An uploaded image: type is an AssetType value, title the proof number for ID proofs.
 */
class AssetModel : Serializable {
    @SerializedName("id")
    @Expose
    var id: String = ""

    @SerializedName("type")
    @Expose
    var type: String = ""

    @SerializedName("title")
    @Expose
    var title: String = ""

    @SerializedName("imageUrl")
    @Expose
    var imageUrl: String = ""
}
