/*
 * Empty home fragment whose only member is an optional subscription listener passed to its
 * constructor.
 */
package com.cyvazo.activities.home.wallet.subscription

import com.cyvazo.activities.home.HomeBaseFragment

class RowSecurityDepositFragment(private var subscriptionListener: SubscriptionListener? = null) : HomeBaseFragment() {

}
