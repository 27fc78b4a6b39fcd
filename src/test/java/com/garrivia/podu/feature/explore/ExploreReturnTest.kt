package com.garrivia.podu.feature.explore

import androidx.viewpager2.widget.ViewPager2
import com.garrivia.podu.AppStart
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.home.launchNavigation
import com.garrivia.podu.feature.home.useStubServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.ExecutorService

/**
 * Explore left and come back to; a class of its own, so no clip is marked seen before it starts.
 * Clips play out in time, so none ends and moves the pager before the test swipes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppStart.PacedAudioTrack::class])
class ExploreReturnTest {

    @Before
    fun setUp() = useStubServer()

    @Test
    fun pagesAreMarkedSeenAfterComingBackAndLeaveNoTimerThread() {
        val controller = Robolectric.buildActivity(ExploreActivity::class.java, openFirstCover(launchNavigation()).intent).setup()
        val explore = controller.get()
        val shows = explore.intent.getParcelableArrayListExtra<Show>(ExploreActivity.LIST_OF_EXPLORE_SHOW_KEY)!!
        val pager = explore.findViewById<ViewPager2>(R.id.explorePager)
        val last = shows.lastIndex
        assertTrue(last > pager.currentItem && !PoduApplication.checkExploredBefore(shows[last].explorePodcastInfo?.id))
        // another screen covers explore, then the user comes back and swipes on
        controller.pause().stop().restart().start().resume()
        pager.setCurrentItem(last, false)
        assertTrue(PoduApplication.checkExploredBefore(shows[last].explorePodcastInfo?.id))

        val pages = explore.supportFragmentManager.fragments.filterIsInstance<ExploreContentFragment>()
        controller.pause().stop().destroy()
        val timer = ExploreContentFragment::class.java.getDeclaredField("mExecutorService").apply { isAccessible = true }
        assertTrue(pages.isNotEmpty() && pages.all { (timer.get(it) as ExecutorService).isShutdown })
    }
}
