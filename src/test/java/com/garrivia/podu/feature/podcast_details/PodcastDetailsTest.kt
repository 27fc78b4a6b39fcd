/*
 * Each test runs the episode detail screen inside the navigation activity against the stub server.
 * It opens PodcastDetailsFragment for an episode id and polls until the screen settles before
 * checking its views or PlayerManager. The last test rewrites the podcast held in the fragment's
 * view model, so the screen shows an episode with no show, and then checks what the play button
 * does.
 */
package com.garrivia.podu.feature.podcast_details

import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import android.widget.TextView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.feature.home.launchNavigation
import com.garrivia.podu.feature.home.shownFragment
import com.garrivia.podu.feature.home.useStubServer
import com.garrivia.podu.feature.home.waitUntil
import com.garrivia.podu.feature.plus.PlusTestSupport.waitFor
import com.garrivia.podu.utils.PlayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PodcastDetailsTest {

    /**
     * Before every test the app is pointed at the stub server, so each launchNavigation below
     * reads its data from there.
     */
    @Before
    fun setUp() = useStubServer()

    @Test
    fun episodeDetailsComeFromTheServerAndPlayPlaysTheEpisode() {
        val activity = launchNavigation()
        activity.changeFragment(PodcastDetailsFragment.newInstance(101, false), true)
        // The details group turning visible is the sign that the episode has loaded. Reading the
        // text views before that would find them still empty.
        waitUntil { activity.shownFragment<PodcastDetailsFragment>()?.view?.findViewById<View>(R.id.detailsGroup)?.visibility == View.VISIBLE }
        val details = activity.shownFragment<PodcastDetailsFragment>()!!.requireView()
        assertEquals("Phones get smaller again", details.findViewById<TextView>(R.id.episodeTitleTextView).text.toString())
        assertEquals("Morning Tech Brief", details.findViewById<TextView>(R.id.showTitleTextView).text.toString())
        assertEquals("2023-02-01", details.findViewById<TextView>(R.id.dateTextView).text.toString())

        // The episode is played on its own: PlayerManager then holds episode 101 and an empty
        // playlist, not a list of episodes.
        details.findViewById<View>(R.id.playIconImageView).performClick()
        assertEquals(101, PlayerManager.playingPodcast?.id)
        assertTrue(PlayerManager.listOfCurrentPlaylistPodcastsPlaying.isEmpty())
    }

    @Test
    fun anEpisodeTheServerLacksLeavesTheSpinnerShowing() {
        val activity = launchNavigation()
        val crashes = mutableListOf<Throwable>()
        // Uncaught exceptions on the test thread are collected instead of ending the run. waitFor
        // then polls for up to 3 s and stops early if one arrives.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        activity.changeFragment(PodcastDetailsFragment.newInstance(999, false), true)
        waitFor(3_000) { crashes.isNotEmpty() }
        // The handler is removed so the thread does not keep feeding this list after the test.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertTrue(crashes.isEmpty())
        // A progress bar that is still visible means the screen stayed in its loading state and
        // showed no details.
        assertEquals(View.VISIBLE, activity.shownFragment<PodcastDetailsFragment>()!!.requireView().findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun aGuestsPlayOnAFreeEpisodeScreenWithoutAShowOpensNothing() {
        val activity = launchNavigation()
        activity.changeFragment(PodcastDetailsFragment.newInstance(101, true), true)
        waitUntil { activity.shownFragment<PodcastDetailsFragment>()?.view?.findViewById<View>(R.id.detailsGroup)?.visibility == View.VISIBLE }
        val fragment = activity.shownFragment<PodcastDetailsFragment>()!!
        @Suppress("UNCHECKED_CAST")
        val podcast = ViewModelProvider(fragment)[PodcastDetailsViewModel::class.java].podcast as MutableLiveData<Podcast>
        // The current episode is copied with show set to null, and the copy is set as the new
        // value. The fragment's observer then sees an episode without a show, while the object it
        // already holds is left unchanged.
        podcast.value = podcast.value!!.copy().apply { show = null }
        // Any activities already started are dropped, so the check below sees only an activity
        // started by this click.
        shadowOf(activity).clearNextStartedActivities()

        fragment.requireView().findViewById<View>(R.id.playIconImageView).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
