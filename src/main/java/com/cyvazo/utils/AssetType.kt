/*
 * String identifiers for asset kinds: profile and banner images plus three KYC identity documents.
 */
package com.cyvazo.utils

object AssetType {
    const val PROFILE = "PROFILE"
    const val BANNER = "BANNER"

    //kyc
    const val PAN_CARD = "PAN_CARD"
    const val AADHAR_CARD = "AADHAR_CARD"
    const val DRIVING_LICENCE = "DRIVING_LICENCE"

}
