/*
 * Identifiers for the source of a conversation entry: user, system or an options entry.
 */
package com.cyvazo.utils

object ConversationType {

    const val USER = "USER"
    const val SYSTEM = "SYSTEM"
    const val OPTIONS = "OPTIONS"
}
