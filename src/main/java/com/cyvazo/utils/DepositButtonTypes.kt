/*
 * Integer states for a deposit button; the values 0 to 6 each appear once, though they are
 * declared out of numeric order.
 */
package com.cyvazo.utils

object DepositButtonTypes {

    const val SUBSCRIBED = 0
    const val DO_SUBSCRIBE = 1
    const val UPGRADE = 2
    const val DISABLE = 3
    const val DEPOSIT_COMPLETE = 6
    const val DEPOSIT_NOW = 5
    const val EXPIREY_UPDATE = 4

}
