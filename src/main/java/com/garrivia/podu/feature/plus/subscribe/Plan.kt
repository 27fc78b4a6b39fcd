/*
 * One plan: string resource ids for title and period, an amount, a tag flag and a period.
 */
package com.garrivia.podu.feature.plus.subscribe

data class Plan(
    val title : Int,
    val amount : Int,
    val period : Int,
    val showTag : Boolean = false,
    val value : PlanPeriod
)
