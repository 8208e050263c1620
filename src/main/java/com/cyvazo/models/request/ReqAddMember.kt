/*
 * Serializable data class naming a member plus its member and membership types.
 */
package com.cyvazo.models.request

import java.io.Serializable

data class ReqAddMember(
    var member: String?,
    var memberType: String?,
    var membershipType: String?
) : Serializable
