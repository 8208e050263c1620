/*
 * Builds a ticket payload with several comments; Ticket and its nested classes are inner classes,
 * so each instance is created through an outer instance.
 */
package com.cyvazo.models.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TicketMultipleCommentModel {
    var ticket: Ticket? = null

    inner class Ticket {
        var custom_fields: ArrayList<CustomFields>? = null
        var description: String? = null
        var external_id: String? = null
        var requester_id: Long = 0
        var subject: String? = null
        /**
         * These three defaults are sent as set here unless a caller changes them.
         */
        var type: String = "problem"
        var status: String = "open"
        var priority: String = "normal"
        var comments: ArrayList<Comment> = arrayListOf()

        inner class CustomFields(var id: Long, var value: String)
        inner class Comment {
            var body: String = ""
            var uploads: ArrayList<String> = arrayListOf()
            // Always true and private, sent under the key public.
            @SerializedName("public")
            @Expose
            private val pub = true

            @SerializedName("author_id")
            @Expose
            var authorId: String? = null

        }
    }
}
