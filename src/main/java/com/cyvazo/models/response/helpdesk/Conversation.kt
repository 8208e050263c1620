package com.cyvazo.models.response.helpdesk

/**
 * One chat message. conversationType is "SYSTEM" for support's messages; message is markdown.
 */
class Conversation {
    var conversationType: String? = null
    var conversationTypeString: String? = null
    var message: String? = null
}
