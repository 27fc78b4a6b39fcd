/*
 * Pairs drawable and string resource ids with one Payment option.
 */
package com.garrivia.podu.feature.plus.payment

data class PaymentMethod(
    val icon: Int,
    val title: Int,
    val payment: Payment
)
