/*
 * Coupon discount kinds: a percentage of the amount or an absolute sum.
 */
package com.cyvazo.utils

object CouponResponseType {

    const val PERCENT = "PERCENT"
    const val ABSOLUTE = "ABSOLUTE"
}
