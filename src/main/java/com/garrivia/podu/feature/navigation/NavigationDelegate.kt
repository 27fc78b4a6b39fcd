/*
 * Contract for moving between screens: search by keyword, show details, podcast playback and
 * fragment swaps. Default arguments let callers omit the playback and fragment-transaction flags.
 */
package com.garrivia.podu.feature.navigation

import androidx.fragment.app.Fragment
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show

interface NavigationDelegate {
    fun openSearchScreen(keyword: String)
    fun openShowDetails(show: Show)
    fun playPodcast(podcast: Podcast, playByDefault: Boolean = true, isFreeEpisode: Boolean = false)
    fun changeFragment(fragment: Fragment,addToBackStack: Boolean = false, withAnimation : Boolean = false)

}
