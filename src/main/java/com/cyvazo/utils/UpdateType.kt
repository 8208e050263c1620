/*
 * String values say whether an update is mandatory or optional.
 */
package com.cyvazo.utils

object UpdateType {
    const val MANDATORY = "mandatory"
    const val OPTIONAL = "optional"
}
