/*
 * Serializable pair of an offer description and a list of capital_text strings, both nullable.
 */
package com.cyvazo.models

import java.io.Serializable

class PlanOfferDescriptionModel:Serializable {

    var offer_description: String? = null
    var capital_text: List<String>? = null
}
