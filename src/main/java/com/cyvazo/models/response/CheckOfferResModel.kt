/*
 * Reads the JSON key Has Offer/s, spaces and slash included, into haveOffer.
 */
package com.cyvazo.models.response

import com.google.gson.annotations.SerializedName

data class CheckOfferResModel (
    @SerializedName("Has Offer/s") val haveOffer: Boolean
)
