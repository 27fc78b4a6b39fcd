/*
 * Holds a promo check result, its message and an optional day count.
 */
package com.garrivia.podu.feature.plus.promo.model

data class PromoResponse(
    val check : Boolean,
    val message : String,
    val numberOfDays : Int?
)
