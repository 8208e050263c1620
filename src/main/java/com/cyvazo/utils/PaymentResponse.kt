/*
 * Status codes 200, 300 and 400 that mark a payment as succeeded, pending or failed.
 */
package com.cyvazo.utils

object PaymentResponse {

    const val SUCCESS =200
    const val PENDING =300
    const val FAILURE =400


}
