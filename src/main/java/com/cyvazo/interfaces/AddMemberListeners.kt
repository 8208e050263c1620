/*
 * Callbacks a member list raises by row position; viewImageClick defaults to doing nothing.
 */
package com.cyvazo.interfaces

import com.cyvazo.models.response.subscription.AccountMember

interface AddMemberListeners {
    fun addMemberClick(position: Int)
    fun removeMemberClick(position: Int, member: AccountMember)

    fun viewImageClick(position: Int) {

    }
}
