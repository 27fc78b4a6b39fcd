/*
 * Status reply with an error code, plus optional details from body and an optional billing date.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class SubscriptionStatusResponse(
    val error: Int,
    @Json(name = "body")
    val subscriptionDetails: SubscriptionDetails?,
    @Json(name = "billing_date")
    val billingDate: String?,
)
