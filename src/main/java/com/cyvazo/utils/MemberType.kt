/*
 * Identifiers for whether a member is identified by a mobile number or by an email address.
 */
package com.cyvazo.utils

object MemberType {

    const val MOBILE ="MOBILE"
    const val EMAIL = "EMAIL"
}
