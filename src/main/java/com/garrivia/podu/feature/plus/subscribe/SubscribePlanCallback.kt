/*
 * Lets SubscribePlansAdapter report the plan a user picked to its host.
 */
package com.garrivia.podu.feature.plus.subscribe

interface SubscribePlanCallback {
    fun onSelectedPlan(plan : Plan)
}
