/*
 * Launches the main screen with deep-link extras and waits for the linked content. A slug extra
 * must open ShowDetailsFragment for the show titled Code and Coffee with a non-empty episode list.
 * A show id plus an episode id must show that episode in PodcastDetailsFragment, with the show
 * details beneath it on the back stack.
 */
package com.garrivia.podu.feature.home

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.feature.podcast_details.PodcastDetailsFragment
import com.garrivia.podu.feature.show_details.ShowDetailsFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    @Before
    fun setUp() = useStubServer()

    /**
     * The extras go on an explicit intent to NavigationActivity, which launchNavigation passes to
     * Robolectric's activity builder.
     */
    private fun link() = Intent(RuntimeEnvironment.getApplication(), NavigationActivity::class.java)

    @Test
    fun slugLinkOpensItsShowWithItsEpisodes() {
        val activity = launchNavigation(link().putExtra("DEEPLINK_SHOW_SLUG_KEY", "code-and-coffee"))
        // The fragment can exist before its data arrives, so the wait is on non-empty title text
        // and not on the fragment alone.
        waitUntil { activity.shownFragment<ShowDetailsFragment>()?.view?.findViewById<TextView>(R.id.showTitle)?.text?.isNotEmpty() == true }
        val show = activity.shownFragment<ShowDetailsFragment>()!!.requireView()
        assertEquals("Code and Coffee", show.findViewById<TextView>(R.id.showTitle).text.toString())
        val episodes = show.findViewById<RecyclerView>(R.id.episodesList)
        // The episode list fills in separately from the title, so it gets its own wait.
        waitUntil { (episodes.adapter?.itemCount ?: 0) > 0 }
    }

    @Test
    fun idLinkOpensItsShowThenTheEpisode() {
        val activity = launchNavigation(link().putExtra("DEEPLINK_SHOW_KEY", "2").putExtra("DEEPLINK_PODCAST_KEY", "203"))
        waitUntil { activity.shownFragment<PodcastDetailsFragment>()?.view?.findViewById<TextView>(R.id.episodeTitleTextView)?.text?.isNotEmpty() == true }
        assertEquals(
            "Legacy code",
            activity.shownFragment<PodcastDetailsFragment>()!!.requireView().findViewById<TextView>(R.id.episodeTitleTextView).text.toString()
        )
        // Entry 0 named ShowDetailsFragment shows the show screen was pushed first and the episode
        // opened on top of it.
        assertEquals("ShowDetailsFragment", activity.supportFragmentManager.getBackStackEntryAt(0).name)
    }
}
