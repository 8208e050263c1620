package com.cyvazo.models.response.helpdesk

/**
 * One answer of the support chat: the session, the new messages and the commands offered next.
 */
class ResSupportConversation {
    var sessionId: String? = null
    var conversations: ArrayList<Conversation>? = null
    var commands: ArrayList<Command>? = null
}
