/*
 * Subscription-toggle reply with an error code, the new subscribed flag and the subscriber count.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class ToggleSubscriptionResponse(
    @Json(name = "error")
    val error: Int,
    @Json(name = "isSubscribed")
    val isSubscribed: Boolean,
    @Json(name = "numberOfSubscribers")
    val numberOfSubscribers: Int,
)
