package com.cyvazo.models.response.subscription

import java.io.Serializable

/**
 * The account behind a subscribed plan (the plan's "accountDto").
 */
class ResAccountDetail : Serializable
