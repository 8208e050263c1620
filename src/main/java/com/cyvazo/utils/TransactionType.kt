/*
 * Integer codes 1 to 3 label a transaction as positive, negative or neutral.
 */
package com.cyvazo.utils

object TransactionType {
    const val POSITIVE = 1
    const val NEGATIVE = 2
    const val NEUTRAL = 3
}
