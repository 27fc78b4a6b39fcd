/*
 * Three plan lengths, each carrying the cardTag string that is passed on to payment.
 */
package com.garrivia.podu.feature.plus.subscribe

enum class PlanPeriod(val cardTag : String) {
    MONTH("podu-plus-1-month"),
    SIX_MO("podu-plus-6-month"),
    YEAR("podu-plus-12-month")
}
