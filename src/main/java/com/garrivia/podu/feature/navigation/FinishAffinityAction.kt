/*
 * Invoking this function object finishes the activity and every activity below it that shares its
 * affinity.
 */
package com.garrivia.podu.feature.navigation

internal class FinishAffinityAction(private val activity: NavigationActivity) : () -> Unit {
    override fun invoke() {
        activity.finishAffinity()
    }
}
