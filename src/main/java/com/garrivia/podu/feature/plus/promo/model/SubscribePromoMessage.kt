package com.garrivia.podu.feature.plus.promo.model

/**
 * The message object of SubscribePromoResponse.
 */
data class SubscribePromoMessage(
    val message: String
)
