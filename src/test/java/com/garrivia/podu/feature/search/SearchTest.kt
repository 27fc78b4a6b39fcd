/*
 * These tests drive SearchFragment against the stub server and check what its two paging adapters
 * hold. searchFor types a word and waits until both lists contain only matching items; the UI
 * tests build on that step. The last two tests check SearchViewModel and SearchPodcastsPaging
 * directly, without a screen.
 */
package com.garrivia.podu.feature.search

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.feature.home.launchNavigation
import com.garrivia.podu.feature.home.shownFragment
import com.garrivia.podu.feature.home.useStubServer
import com.garrivia.podu.feature.home.waitUntil
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.feature.newplus.PlusOnBoardingActivity
import com.garrivia.podu.feature.search.adapter.SearchPodcastPagingAdapter
import com.garrivia.podu.feature.search.adapter.SearchShowPagingAdapter
import com.garrivia.podu.feature.search.paging.SearchPodcastsPaging
import com.garrivia.podu.utils.PlayerManager
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @Before
    fun setUp() = useStubServer()

    /**
     * Tapping the search button opens SearchFragment. The helper waits for the fragment's view
     * before handing it back, so callers can look up its widgets at once.
     */
    private fun openSearch(activity: NavigationActivity): View {
        activity.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil { activity.shownFragment<SearchFragment>()?.view != null }
        return activity.shownFragment<SearchFragment>()!!.requireView()
    }

    /**
     * The view named episodesList holds the show adapter, and podcastList holds the episode
     * adapter.
     */
    private fun View.shows() = findViewById<RecyclerView>(R.id.episodesList).adapter as SearchShowPagingAdapter
    private fun View.podcasts() = findViewById<RecyclerView>(R.id.podcastList).adapter as SearchPodcastPagingAdapter

    /** Types [word] and waits until both lists hold only matches: these [shows], and episodes with the word as keyword. */
    private fun View.searchFor(word: String, shows: List<String>): List<Podcast> {
        findViewById<EditText>(R.id.searchField).setText(word)
        // Shows must match the expected titles exactly. Episodes must be non-empty, and every one
        // must carry the word among its keywords. This makes an empty snapshot, or results left
        // over from the previous word, fail the check.
        waitUntil {
            shows().snapshot().items.map { it.title } == shows &&
                podcasts().snapshot().items.let { it.isNotEmpty() && it.all { p -> p.keywords.contains(word) } }
        }
        // The snapshot read here is the one that passed the wait above.
        return podcasts().snapshot().items
    }

    @Test
    fun emptySearchShowsTopSearchedAndEachWordOnlyItsMatches() {
        val search = openSearch(launchNavigation())
        // With the search field empty, the top-searched list fills with six entries.
        waitUntil { (search.findViewById<RecyclerView>(R.id.topSearchedList).adapter?.itemCount ?: 0) == 6 }

        // a bar left showing is hidden by the list's load listener once the results load
        search.findViewById<ProgressBar>(R.id.podcastProgressBar).visibility = View.VISIBLE
        // "history" gives the show History in Ten and three episodes. The bar that was forced
        // visible must then be hidden by the load listener.
        val history = search.searchFor("history", listOf("History in Ten"))
        assertEquals(3, history.size)
        waitUntil { search.findViewById<ProgressBar>(R.id.podcastProgressBar).visibility == View.GONE }

        val running = search.searchFor("running", listOf("Running Notes"))
        // Only the set of titles is checked, so both lists are sorted first.
        assertEquals(listOf("Your first 5 km", "Shoes").sorted(), running.map { it.title }.sorted())

        // Clearing the field brings the top-searched section back.
        search.findViewById<EditText>(R.id.searchField).setText("")
        waitUntil { search.findViewById<View>(R.id.topSearchedSectionContainer).visibility == View.VISIBLE }
    }

    @Test
    fun episodeTapPlaysFreeContentAndSendsPlusContentToOnboarding() {
        val activity = launchNavigation()
        val search = openSearch(activity)
        val list = search.findViewById<RecyclerView>(R.id.podcastList)

        // The first "history" episode is expected to be Plus content, so tapping it starts
        // PlusOnBoardingActivity. peekNextStartedActivity waits for that start without consuming
        // it; nextStartedActivity then consumes it.
        tapFirstEpisode(list, search.searchFor("history", listOf("History in Ten")).first())
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(PlusOnBoardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The first "running" episode is free, so tapping it plays it; the test waits until
        // PlayerManager's playing id matches.
        val free = search.searchFor("running", listOf("Running Notes")).first()
        tapFirstEpisode(list, free)
        waitUntil { PlayerManager.playingPodcast?.id == free.id }
    }

    private fun tapFirstEpisode(list: RecyclerView, episode: Podcast) {
        // The test waits until row 0 shows this episode's title. A tap made earlier could land on
        // a row left over from the previous search. The click goes to podcastRoot, the view that
        // handles taps in the row.
        waitUntil { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.podcastTitle)?.text?.toString() == episode.title }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.podcastRoot).performClick()
    }

    @Test
    fun aNewSearchEndsTheEarlierSearches() {
        // Three searches are started back to back on one view model. Idling the main looper lets
        // the launched coroutines run, and lets the earlier ones end.
        val model = SearchViewModel()
        listOf("history", "running", "coffee").forEach { model.searchItems(it) }
        shadowOf(Looper.getMainLooper()).idle()
        // the latest search's episode and show collectors alone
        assertEquals(2, model.viewModelScope.coroutineContext.job.children.count { it.isActive })
    }

    @Test
    fun refreshKeyIsTheAnchorPagesOwnKey() {
        // The page needs just one item at anchor position 0; the values of this episode's fields
        // do not matter.
        val episode = Podcast(1, "", 0, "", "", "", "", "", "", "", "", "", null, "", null, 0, 0, null, 0L, -1, 0L, 0)
        val page = PagingSource.LoadResult.Page(listOf(episode), prevKey = 1, nextKey = 3)
        val state = PagingState(listOf(page), anchorPosition = 0, config = PagingConfig(10), leadingPlaceholderCount = 0)
        // The anchor's page has prevKey 1 and nextKey 3, so the refresh key is 2, the key that
        // loaded that page.
        assertEquals(2, SearchPodcastsPaging().getRefreshKey(state))
    }
}
