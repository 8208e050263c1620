/*
 * String identifiers for the two account membership roles, admin and member.
 */
package com.cyvazo.utils

object AccountMemberShipType {

    const val ADMIN ="ACCOUNT_ADMIN"
    const val MEMBER = "ACCOUNT_MEMBER"
}
