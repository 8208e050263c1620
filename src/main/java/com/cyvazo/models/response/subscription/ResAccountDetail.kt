package com.cyvazo.models.response.subscription

import java.io.Serializable

/**
 * The account behind a subscribed plan (the plan's "accountDto"): its id, how many members the plan
 * allows, the viewer's own membershipType and the members.
 */
class ResAccountDetail : Serializable {
    var id: String? = null
    var memberLimit: Int = 0
    var membershipType: String? = null
    var members: ArrayList<AccountMember>? = null
}
