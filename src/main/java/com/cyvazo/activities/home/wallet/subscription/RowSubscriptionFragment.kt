/*
 * Home fragment with no members of its own beyond what the base fragment provides.
 */
package com.cyvazo.activities.home.wallet.subscription

import com.cyvazo.activities.home.HomeBaseFragment

class RowSubscriptionFragment : HomeBaseFragment() {

}
