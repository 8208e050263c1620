package com.cyvazo.models.response.subscription

import java.io.Serializable

/**
 * A member of a subscription account; membershipType is "ACCOUNT_ADMIN" or "ACCOUNT_MEMBER".
 */
class AccountMember : Serializable {
    var id: String? = null
    var displayName: String? = null
    var membershipType: String? = null
    var user: User? = null

    class User : Serializable {
        var profilePicUrl: String? = null
    }
}
