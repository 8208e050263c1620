/*
 * Message alert categories: alert, promotional and general.
 */
package com.cyvazo.utils

object MessageAlertType {

    const val ALERT = "ALERT"
    const val PROMOTIONAL = "PROMOTIONAL"
    const val GENERAL = "GENERAL"
}
