/*
 * Declares an empty HomeBaseFragment subclass that adds no behavior of its own.
 */
package com.cyvazo.activities.home.wallet.securitydeposit

import com.cyvazo.activities.home.HomeBaseFragment

class SecurityDepositFragment : HomeBaseFragment() {
}
