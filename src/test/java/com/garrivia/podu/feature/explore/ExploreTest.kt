/*
 * Tests the explore player reached from home. openFirstCover waits for home's explore row, taps
 * its first cover and returns the recorded start-for-result request. The tests then build
 * ExploreActivity from that intent themselves, because Robolectric only records the start. One
 * test checks that the shown clip is marked seen, that its page shows the show's title, and that
 * Listen sets RESULT_OK, whose result, handed back to home, opens the show's details. The other
 * checks that an ended clip advances the pager by exactly one page.
 */
package com.garrivia.podu.feature.explore

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.garrivia.podu.AppStart
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.home.launchNavigation
import com.garrivia.podu.feature.home.shownFragment
import com.garrivia.podu.feature.home.useStubServer
import com.garrivia.podu.feature.home.waitUntil
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.feature.show_details.ShowDetailsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import java.time.Duration

/** Taps home's first explore cover and returns the request that opens explore. */
internal fun openFirstCover(home: NavigationActivity): ShadowActivity.IntentForResult {
    val sections = home.findViewById<RecyclerView>(R.id.sectionsList)
    // for a guest the explore row is the second row
    waitUntil { sections.findViewHolderForAdapterPosition(1) != null }
    // Position 1 in the sections list, then position 0 inside that row's own itemsList, is the
    // first explore cover.
    val row = sections.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<RecyclerView>(R.id.itemsList)
    waitUntil { row.findViewHolderForAdapterPosition(0) != null }
    row.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    // The click starts explore for a result. This call takes that request off Robolectric's record
    // of started activities, so each call consumes one start.
    return shadowOf(home).nextStartedActivityForResult
}

/** Clips play out in time, as on a phone, so none ends before a test reads its page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppStart.PacedAudioTrack::class])
class ExploreTest {

    @Before
    fun setUp() = useStubServer()

    @Test
    fun exploreMarksTheClipSeenAndListenOpensTheShow() {
        val home = launchNavigation()
        val request = openFirstCover(home)
        assertEquals(ExploreActivity::class.java.name, request.intent.component!!.className)
        val shows = request.intent.getParcelableArrayListExtra<Show>(ExploreActivity.LIST_OF_EXPLORE_SHOW_KEY)!!
        val explore = Robolectric.buildActivity(ExploreActivity::class.java, request.intent).setup().get()
        // The pager's current item indexes the same show list the intent carries, so this is the
        // show on screen.
        val shown = shows[explore.findViewById<ViewPager2>(R.id.explorePager).currentItem]
        assertTrue(PoduApplication.checkExploredBefore(shown.explorePodcastInfo?.id))

        // Each page is a fragment. Only the resumed one is the visible page, so its title is the
        // one compared.
        waitUntil { explore.supportFragmentManager.fragments.any { it is ExploreContentFragment && it.isResumed } }
        val page = explore.supportFragmentManager.fragments.first { it is ExploreContentFragment && it.isResumed }
        assertEquals(shown.title, page.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        page.requireView().findViewById<View>(R.id.btnListenContainer).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(explore).resultCode)

        // Robolectric does not pass results between these activities, so the result explore set is
        // handed to home by hand together with the original request intent.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(explore).resultIntent)
        waitUntil { home.shownFragment<ShowDetailsFragment>()?.view?.findViewById<TextView>(R.id.showTitle)?.text?.toString() == shown.title }
    }

    @Test
    fun aClipsEndMovesOnToTheNextShowOnly() {
        val explore = Robolectric.buildActivity(ExploreActivity::class.java, openFirstCover(launchNavigation()).intent).setup().get()
        val pager = explore.findViewById<ViewPager2>(R.id.explorePager)
        assertEquals(0, pager.currentItem)
        // Allows 40 seconds because clips are paced as on a phone and the pager moves only when a
        // clip ends.
        waitUntil(40_000) { pager.currentItem != 0 }
        // the page left behind is paused with its clip still ended; that must not move the pager again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Exactly 1: one ended clip moved one page, and the extra idle time produced no second
        // move.
        assertEquals(1, pager.currentItem)
    }
}
