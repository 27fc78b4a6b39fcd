/*
 * Drives the home screen against the test server: it opens the first section row's details, checks
 * the section title and the row count, then taps one podcast row and checks what the player was
 * handed. setUp has to point the app at the server before any screen is launched.
 */
package com.garrivia.podu.feature.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.feature.home.section_details.SectionDetailsFragment
import com.garrivia.podu.utils.PlayerManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SectionDetailsTest {

    @Before
    fun setUp() = useStubServer()

    @Test
    fun detailsListTheRowsPodcastsAndATapPlaysWithTheRest() {
        val activity = launchNavigation()
        val sections = activity.findViewById<RecyclerView>(R.id.sectionsList)
        // The sections list fills only after a network response, so the test polls until the first
        // row is bound before clicking into it.
        waitUntil { sections.findViewHolderForAdapterPosition(0) != null }
        sections.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.detailsBtn).performClick()
        waitUntil { activity.shownFragment<SectionDetailsFragment>()?.view != null }

        val details = activity.shownFragment<SectionDetailsFragment>()!!.requireView()
        assertEquals("Recently added", details.findViewById<TextView>(R.id.tvSectionTitle).text.toString())
        val rows = details.findViewById<RecyclerView>(R.id.rvPodcastsInSection)
        // Position 2 is the row tapped below, and the item count only holds once the list has
        // data, so the test waits for that row.
        waitUntil { rows.findViewHolderForAdapterPosition(2) != null }
        // ten podcasts and, for a free user, one ad row
        assertEquals(11, rows.adapter!!.itemCount)

        val tapped = rows.findViewHolderForAdapterPosition(2)!!.itemView
        val title = tapped.findViewById<TextView>(R.id.episodeTitle).text.toString()
        tapped.performClick()
        // Seven playlist entries is fewer than the ten podcasts listed, so the playlist handed to
        // the player is not simply every row.
        assertEquals(7, PlayerManager.listOfCurrentPlaylistPodcastsPlaying.size)
        assertEquals(title, PlayerManager.playingPodcast?.title)
    }
}
