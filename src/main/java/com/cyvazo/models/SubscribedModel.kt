/*
 * Groups an account detail with a subscription id and an expiry string.
 */
package com.cyvazo.models

import com.cyvazo.models.response.subscription.ResAccountDetail

class SubscribedModel {
    var accountDetail: ResAccountDetail? = null
    var subscribedID:String = ""
    var expireDate:String = ""
}
