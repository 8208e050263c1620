/*
 * Serializable data class bundling a transaction token, order id, mobile, otp and wallet request,
 * all defaulting to null.
 */
package com.cyvazo.models.request

import java.io.Serializable

data class ReqPaytmObj(
    var txnToken: String? = null,
    var orderId: String? = null,
    var mobileNumber: String? = null,
    var otp: String? = null,
    var incomingRequest: RequestPaymentsWalletDetails? = null
) : Serializable
