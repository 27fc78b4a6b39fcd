/*
 * Holds an error code and a SubscribePromoMessage for a promo subscription.
 */
package com.garrivia.podu.feature.plus.promo.model

data class SubscribePromoResponse(
    val error: Int,
    val messages: SubscribePromoMessage
)
