/*
 * Lists the actions an explore page can ask its host to perform.
 */
package com.garrivia.podu.feature.explore

import com.garrivia.podu.data.models.Show

interface ExploreActionsDelegate {
    fun listenToShow(show: Show)
    fun subscribeToShow(show: Show)
    fun navigateToNext()
}
