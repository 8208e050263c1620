package com.cyvazo.models.response.helpdesk

/**
 * A reply option of the support chat; response is its button text.
 */
class Command {
    var id: String? = null
    var name: String? = null
    var response: String? = null
}
