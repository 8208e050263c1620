/*
 * Gson model for one page of issue comments, with the total count and markers for the next and
 * previous pages.
 */
package com.cyvazo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ResIssueComments {
    @SerializedName("comments")
    @Expose
    var comments: ArrayList<Comment>? = null
    @SerializedName("count")
    @Expose
    var count: Int? = null
    @SerializedName("next_page")
    @Expose
    var nextPage: String? = null
    /**
     * Typed Any, so Gson fills in whatever JSON type arrives, such as a string, number, map or
     * null.
     */
    @SerializedName("previous_page")
    @Expose
    var previousPage: Any? = null
}
