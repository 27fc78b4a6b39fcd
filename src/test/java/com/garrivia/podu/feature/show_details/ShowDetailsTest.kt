/*
 * These tests open ShowDetailsFragment for a show id against the stub server and read its episode
 * list through ShowPodcastsPagingAdapter. allEpisodes scrolls to the end of the list until no more
 * pages arrive. The UI tests cover sorting and seasons. The last two tests call
 * ShowsPaginationService directly to check its refresh key and its error result.
 */
package com.garrivia.podu.feature.show_details

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.remote.shows.ShowsPaginationService
import com.garrivia.podu.feature.home.launchNavigation
import com.garrivia.podu.feature.home.shownFragment
import com.garrivia.podu.feature.home.useStubServer
import com.garrivia.podu.feature.home.waitUntil
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.views.bottom_sheets.DisplayTypesBottomSheet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ShowDetailsTest {

    @Before
    fun setUp() = useStubServer()

    private fun openShow(activity: NavigationActivity, id: Int): View {
        // The show id reaches the fragment through the "SHOW_ID" argument. A non-empty show title
        // is taken as the sign that the show has loaded.
        activity.changeFragment(ShowDetailsFragment().apply { arguments = Bundle().apply { putInt("SHOW_ID", id) } }, true)
        waitUntil { activity.shownFragment<ShowDetailsFragment>()?.view?.findViewById<TextView>(R.id.showTitle)?.text?.isNotEmpty() == true }
        return activity.shownFragment<ShowDetailsFragment>()!!.requireView()
    }

    /** Scrolls through the list until paging stops, and returns the episodes loaded. */
    private fun allEpisodes(list: RecyclerView): List<Podcast> {
        val adapter = list.adapter as ShowPodcastsPagingAdapter
        waitUntil { adapter.itemCount > 0 }
        // seen starts at -1, so the loop runs at least once. Each pass scrolls to the last row to
        // ask for the next page, then waits up to 2 s for the count to grow. runCatching swallows
        // a timeout from waitUntil. The loop ends on the first pass that adds nothing.
        var seen = -1
        while (seen != adapter.itemCount) {
            seen = adapter.itemCount
            list.scrollToPosition(adapter.itemCount - 1)
            runCatching { waitUntil(2_000) { adapter.itemCount > seen } }
        }
        // The snapshot also holds non-episode rows, such as the "AD" entries. filterIsInstance
        // keeps only the Podcast items.
        return adapter.snapshot().filterIsInstance<Podcast>()
    }

    @Test
    fun showPagesItsEpisodesNewestFirstThenOldestFirst() {
        val activity = launchNavigation()
        val show = openShow(activity, 1)
        assertEquals("Morning Tech Brief", show.findViewById<TextView>(R.id.showTitle).text.toString())
        val list = show.findViewById<RecyclerView>(R.id.episodesList)

        // Newest first, the show has 12 episodes, and "Year one recap" comes first.
        val newest = allEpisodes(list)
        assertEquals(12, newest.size)
        assertEquals("Year one recap", newest.first().title)
        // free user: ad rows between the episodes
        assertTrue((list.adapter as ShowPodcastsPagingAdapter).snapshot().contains("AD"))

        show.findViewById<View>(R.id.btnSortBy).performClick()
        // The sort sheet is found by its fragment tag, "Sorting type". Checking oldRadioBtn and
        // then dismissing the sheet applies the new order.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("Sorting type")?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("Sorting type") as DisplayTypesBottomSheet
        sheet.requireView().findViewById<RadioButton>(R.id.oldRadioBtn).isChecked = true
        sheet.dismiss()
        // The list has reloaded oldest first once the first episode is "Phones get smaller again".
        waitUntil { (list.adapter as ShowPodcastsPagingAdapter).snapshot().filterIsInstance<Podcast>().firstOrNull()?.title == "Phones get smaller again" }
        // The other order still pages through all 12 episodes.
        assertEquals(12, allEpisodes(list).size)
    }

    @Test
    fun severalSeasonsGetASpinnerWithTheLatestSeasonFirst() {
        // Show 5 has two seasons. The spinner is visible and lists the latest season first. The
        // list shows the episodes of that first season, in this order.
        val show = openShow(launchNavigation(), 5)
        val seasons = show.findViewById<Spinner>(R.id.seasonsSpinner)
        assertEquals(View.VISIBLE, seasons.visibility)
        assertEquals(listOf("2023/24", "2022/23"), (0 until seasons.adapter.count).map { seasons.adapter.getItem(it).toString() })
        assertEquals(listOf("Pre-season", "New signings"), allEpisodes(show.findViewById(R.id.episodesList)).map { it.title })
    }

    @Test
    fun refreshKeyIsTheAnchorPagesOwnKey() {
        val episode = Podcast(1, "", 0, "", "", "", "", "", "", "", "", "", null, "", null, 0, 0, null, 0L, -1, 0L, 0)
        val page = PagingSource.LoadResult.Page(listOf(episode), prevKey = null, nextKey = 3)
        val state = PagingState(listOf(page), anchorPosition = 0, config = PagingConfig(10), leadingPlaceholderCount = 0)
        // With no prevKey, the refresh key comes from nextKey: 3 minus 1 gives 2.
        assertEquals(2, ShowsPaginationService().getRefreshKey(state))
    }

    @Test
    fun anHttpErrorBecomesALoadError() {
        // getEpisodes points the source at show 999, which the server lacks. load must return a
        // LoadResult.Error wrapping the HttpException rather than throw it.
        val source = ShowsPaginationService().apply { getEpisodes(999, 1, 0) }
        val result = runBlocking { source.load(PagingSource.LoadParams.Refresh(null, 10, false)) }
        assertTrue((result as PagingSource.LoadResult.Error).throwable is HttpException)
    }
}
