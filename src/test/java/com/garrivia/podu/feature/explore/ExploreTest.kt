package com.garrivia.podu.feature.explore

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.home.launchNavigation
import com.garrivia.podu.feature.home.shownFragment
import com.garrivia.podu.feature.home.useStubServer
import com.garrivia.podu.feature.home.waitUntil
import com.garrivia.podu.feature.show_details.ShowDetailsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExploreTest {

    @Before
    fun setUp() = useStubServer()

    @Test
    fun exploreMarksTheClipSeenAndListenOpensTheShow() {
        val home = launchNavigation()
        val sections = home.findViewById<RecyclerView>(R.id.sectionsList)
        // for a guest the explore row is the second row
        waitUntil { sections.findViewHolderForAdapterPosition(1) != null }
        val row = sections.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<RecyclerView>(R.id.itemsList)
        waitUntil { row.findViewHolderForAdapterPosition(0) != null }
        row.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(ExploreActivity::class.java.name, request.intent.component!!.className)
        val shows = request.intent.getParcelableArrayListExtra<Show>(ExploreActivity.LIST_OF_EXPLORE_SHOW_KEY)!!
        val explore = Robolectric.buildActivity(ExploreActivity::class.java, request.intent).setup().get()
        val shown = shows[explore.findViewById<ViewPager2>(R.id.explorePager).currentItem]
        assertTrue(PoduApplication.checkExploredBefore(shown.explorePodcastInfo?.id))

        waitUntil { explore.supportFragmentManager.fragments.any { it is ExploreContentFragment && it.isResumed } }
        val page = explore.supportFragmentManager.fragments.first { it is ExploreContentFragment && it.isResumed }
        assertEquals(shown.title, page.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        page.requireView().findViewById<View>(R.id.btnListenContainer).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(explore).resultCode)

        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(explore).resultIntent)
        waitUntil { home.shownFragment<ShowDetailsFragment>()?.view?.findViewById<TextView>(R.id.showTitle)?.text?.toString() == shown.title }
    }
}
