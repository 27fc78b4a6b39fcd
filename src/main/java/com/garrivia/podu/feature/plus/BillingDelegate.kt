/*
 * Declares the callback contract for starting a billing flow that runs an action once it succeeds.
 */
package com.garrivia.podu.feature.plus

interface BillingDelegate{
    fun startBillingFlow(userId: Int?, cardTag:String, actionOnSuccess:() -> Unit)
}
