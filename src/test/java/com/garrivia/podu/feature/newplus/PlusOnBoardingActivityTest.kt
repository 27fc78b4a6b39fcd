/*
 * Opens the Plus onboarding screen for a Plus show and checks each way out of it: trying the free
 * episode, exploring the show, going to Plus, and a show the server has no free episode for. Each
 * test starts the server first, because plusShow and the free-episode lookup block on server
 * requests. The screen's answers are read either from its result intent through Robolectric's
 * shadow or from the next activity it started.
 */
package com.garrivia.podu.feature.newplus

import android.app.Activity
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.plus.PlusTestSupport.signUp
import com.garrivia.podu.feature.plus.PlusTestSupport.startServer
import com.garrivia.podu.feature.plus.PlusTestSupport.waitFor
import com.garrivia.podu.feature.plus.SubscribePlusActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J33: a Plus show tapped by a non-Plus user; its free episode, its details, or the way to Plus. */
@RunWith(RobolectricTestRunner::class)
class PlusOnBoardingActivityTest {

    /** Show 2 of the replacement catalogue is a Plus show. */
    private fun plusShow(): Show = DataManager.getShowDetails(2, "").blockingGet().show

    /**
     * The activity's own getIntent puts the show into the intent, and setup() takes the activity
     * through create, start and resume.
     */
    private fun open(show: Show): Activity =
        Robolectric.buildActivity(PlusOnBoardingActivity::class.java, PlusOnBoardingActivity.getIntent(PoduApplication.app, show)).setup().get()

    @Test
    fun tryReturnsTheShowsFreeEpisodeToPlay() {
        startServer()
        val show = plusShow()
        val free = DataManager.getShowFreeEpisode(show.id).blockingGet().podcast
        val activity = open(show)

        activity.findViewById<android.view.View>(R.id.tryTextView).performClick()

        // The tap leads to a network answer before the screen closes, so the test waits for it to
        // finish.
        assertTrue(waitFor { activity.isFinishing })
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The returned episode must be the show's free episode, it must carry the show, and the
        // free-episode flag must be set.
        assertEquals(free.id, result.getParcelableExtra<Podcast>(PlusOnBoardingActivity.PODCAST_KEY)!!.id)
        assertEquals(show.id, result.getParcelableExtra<Podcast>(PlusOnBoardingActivity.PODCAST_KEY)!!.show!!.id)
        assertTrue(result.getBooleanExtra(PlusOnBoardingActivity.IS_FREE_EPISODE, false))
    }

    @Test
    fun aShowWithoutAFreeEpisodeLeavesTheScreenOpen() {
        startServer()
        // Uncaught exceptions on the test thread are collected instead of ending the run, so a
        // crash from the failed request can be counted.
        val crashes = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // the server has no show 999, so the free-episode request fails
        val activity = open(plusShow().copy(id = 999))
        // Waits up to three seconds for a crash; ending the wait without one is the expected
        // outcome, so its result is ignored.
        waitFor(3_000) { crashes.isNotEmpty() }
        // The handler is removed before asserting, so later code on this thread is not affected.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertTrue(crashes.isEmpty())
        // With the request failed, the screen neither crashes nor closes.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun exploreReturnsTheShow() {
        startServer()
        val activity = open(plusShow())

        activity.findViewById<android.view.View>(R.id.exploreTextView).performClick()

        // Explore finishes at once, with no network wait, and returns show 2 in the result.
        assertTrue(activity.isFinishing)
        assertEquals(2, shadowOf(activity).resultIntent.getParcelableExtra<Show>(PlusOnBoardingActivity.SHOW_KEY)!!.id)
    }

    @Test
    fun poduPlusOpensLoginForGuestsAndSubscribeWhenLoggedIn() {
        startServer()
        val guest = open(plusShow())
        guest.findViewById<android.view.View>(R.id.buttonPoduPlus).performClick()
        // A guest is sent to the login choice first.
        assertEquals(ChooseLoginTypeActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)

        // After signUp, the same button on a newly built screen opens the subscribe screen instead
        // of login.
        signUp()
        val member = open(plusShow())
        member.findViewById<android.view.View>(R.id.buttonPoduPlus).performClick()
        assertEquals(SubscribePlusActivity::class.java.name, shadowOf(member).nextStartedActivity.component!!.className)
    }
}
