/*
 * Receives the Payment that PaymentMethodAdapter reports when a row is tapped.
 */
package com.garrivia.podu.feature.plus.payment

interface PaymentMethodCallback {
    fun onPaymentMethod(payment: Payment)
}
