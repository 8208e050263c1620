/*
 * Callback contract for showing and hiding progress and for signalling that a subscription
 * succeeded.
 */
package com.cyvazo.activities.home.wallet.subscription

interface SubscriptionListener {
    fun showProgress()
    fun hideProgress()
    fun onSubscriptionSuccess()
}
