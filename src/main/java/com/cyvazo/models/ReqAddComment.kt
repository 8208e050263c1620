package com.cyvazo.models

/**
 * Helpdesk body that adds one comment to a ticket. ticket and its comment exist from the start,
 * so callers only fill in the comment (its author and body).
 */
class ReqAddComment {
    var ticket: Ticket = Ticket()

    class Ticket {
        var comment: Comment? = Comment()
    }
}
