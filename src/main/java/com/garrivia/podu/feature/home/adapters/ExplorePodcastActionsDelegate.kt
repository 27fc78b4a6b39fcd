/*
 * Receives the Show a user tapped in a home-screen row.
 */
package com.garrivia.podu.feature.home.adapters

import com.garrivia.podu.data.models.Show

interface ExplorePodcastActionsDelegate {
    fun exploreShowItem(selectedShow: Show)
}
