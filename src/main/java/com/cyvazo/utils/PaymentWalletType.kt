/*
 * String identifiers for four payment wallet providers.
 */
package com.cyvazo.utils

object PaymentWalletType {

    const val RAZORPAY = "RAZORPAY"
    const val PAYTM = "PAYTM"

    const val MOBIKWIK = "MOBIKWIK"
    const val SIMPL = "SIMPL"

}
