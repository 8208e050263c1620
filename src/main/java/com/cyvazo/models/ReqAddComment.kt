package com.cyvazo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Helpdesk body that adds one comment to a ticket. ticket and its comment exist from the start,
 * so callers only fill in the comment.
 */
class ReqAddComment {
    var ticket: Ticket = Ticket()

    class Ticket {
        var comment: Comment? = Comment()
    }

    class Comment {
        @SerializedName("author_id")
        @Expose
        var authorId: String? = null

        @SerializedName("body")
        @Expose
        var body: String? = null
    }
}
