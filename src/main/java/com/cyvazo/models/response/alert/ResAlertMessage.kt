package com.cyvazo.models.response.alert

import java.io.Serializable

/**
 * An app message. messageType is "ALERT", "PROMOTIONAL" or "GENERAL"; an image-only message shows
 * just imgUrl.
 */
class ResAlertMessage : Serializable {
    var imgUrl: String? = null
    var isOnlyImageAvailable: Boolean = false
    var messageType: String? = null
    var title: String? = null
    var subTitle: String? = null
    var message: String? = null
}
