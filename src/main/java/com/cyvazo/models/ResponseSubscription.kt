package com.cyvazo.models

import com.cyvazo.models.response.subscription.ResAccountDetail
import java.io.Serializable

/**
 * A subscription plan, filled field by field from the plans list. expireDate, accountDetail,
 * subscriptionActive and deposit_button_type are set on the device for the plan pages.
 */
class ResponseSubscription : Serializable {
    var id: String? = null
    var name: String? = null
    var description: String? = null
    var amount: Double = 0.0
    var period: String? = null
    var interval: String? = null
    var active: Boolean? = null
    var groupPlan: Boolean? = null
    var discount: Int? = null
    var actualAmount: Double? = null

    /**
     * Epoch milliseconds as text.
     */
    var expireDate: String? = null
    var accountDetail: ResAccountDetail? = null
    var subscriptionActive: Boolean = false
    var deposit_button_type: Int = 0
}
