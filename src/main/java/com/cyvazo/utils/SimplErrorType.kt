/*
 * Snake-case error codes for insufficient credit, pending dues and a request that could not be
 * processed.
 */
package com.cyvazo.utils

object SimplErrorType {

    const val inSufficient_credit ="insufficient_credit"
    const val pendingDues ="pending_dues"
    const val unableToProcess ="unable_to_process"
}
