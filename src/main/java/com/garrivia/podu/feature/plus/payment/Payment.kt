/*
 * Payment options a user can choose in the payment list.
 */
package com.garrivia.podu.feature.plus.payment

enum class Payment {
    CARD,
    MOBILE_BALANCE,
    FAWRY,
    AMAN
}
