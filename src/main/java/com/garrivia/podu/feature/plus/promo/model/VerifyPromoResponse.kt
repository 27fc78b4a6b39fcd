/*
 * Holds a promo verification result: check flag, error code, messages and optional day count.
 */
package com.garrivia.podu.feature.plus.promo.model

data class VerifyPromoResponse(
    val check : Boolean,
    val error: Int,
    val messages: List<String>,
    val numberOfDays : Int?
)
