/*
 * Gson model of a ticket comment, each field filled from the JSON key named in its
 * @SerializedName, with Attachment nesting each attachment's content URL.
 */
package com.cyvazo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * One helpdesk ticket comment. createdAt is a UTC time starting "yyyy-MM-dd'T'HH:mm:ss".
 */
class Comment {
    @SerializedName("author_id")
    @Expose
    var authorId: String? = null

    @SerializedName("body")
    @Expose
    var body: String? = null

    /**
     * The backticks let the modifier keyword serve as the property name.
     */
    @SerializedName("public")
    @Expose
    var `public`: Boolean? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: String? = null

    @SerializedName("attachments")
    @Expose
    var attachments: ArrayList<Attachment>? = null

    class Attachment {
        @SerializedName("content_url")
        @Expose
        var contentUrl: String = ""
    }
}
