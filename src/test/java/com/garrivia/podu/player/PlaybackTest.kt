/*
 * Runs playback end to end under Robolectric. The server started in setUp serves episode details
 * and WAV media, NavigationActivity and PlayerManager choose what plays, and the ExoPlayer held in
 * AudioPlaybackListener plays it through the paced AudioTrack shadow, so positions advance in real
 * time. setUp first clears the process-wide player state: the streaming manager singleton, the
 * player, the current podcast, the advert flag and both lists. start() then builds a fresh
 * activity. The helpers settle, step and waitFor alternate between idling the main looper and
 * sleeping, so looper work and the player's own threads both make progress.
 */
package com.garrivia.podu.player

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.garrivia.podu.AppStart
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.feature.my_library.continue_listening.ContinueListeningViewModel
import com.garrivia.podu.feature.my_library.downloads.DownloadsViewModel
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.player.audiostreamer.AudioPlaybackListener
import com.garrivia.podu.player.audiostreamer.AudioStreamingManager
import com.garrivia.podu.player.audiostreamer.CurrentSessionCallback
import com.garrivia.podu.stubserver.StubServer
import com.garrivia.podu.utils.Constants
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.views.AdvertisementView
import com.garrivia.podu.views.bottom_sheets.EpisodeExtraActionsBottomSheet
import com.garrivia.podu.views.bottom_sheets.queue_sheet.PodcastsQueueBottomSheet
import com.google.android.exoplayer2.Player
import com.woxthebox.draglistview.DragListView
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Playback through NavigationActivity, PlayerManager, AudioStreamingManager and ExoPlayer, against
 * the replacement server's episodes and WAV media, played out in time as on a device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppStart.PacedAudioTrack::class])
class PlaybackTest {

    private lateinit var activity: NavigationActivity
    /**
     * A getter rather than a stored value, because the app can replace the shared ExoPlayer; each
     * read sees the current one or null.
     */
    private val player get() = AudioPlaybackListener.exoMediaPlayer

    @Before
    fun setUp() {
        // The server's base url is published before any activity or DataManager call, so every
        // request in the test goes to it.
        System.setProperty("podu.api.base_url", StubServer.start())
        // Each test is a fresh process for the player: Robolectric ends the player's threads with
        // the test, and PlayerManager starts with nothing playing.
        AudioStreamingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // With the shared player nulled, the next playback has to build a new ExoPlayer rather
        // than reuse one left by an earlier test.
        AudioPlaybackListener.exoMediaPlayer = null
        PlayerManager.playingPodcast = null
        PlayerManager.isAdverPlaying = false
        PlayerManager.listOfCurrentPlaylistPodcastsPlaying = mutableListOf()
        PlayerManager.listOfCurrentQueuePodcastsPlaying.clear()
    }

    @After
    fun tearDown() {
        // Frees the ExoPlayer's threads and audio output; the safe call covers tests that ended
        // before any player was made.
        player?.release()
    }

    private fun start() {
        activity = Robolectric.buildActivity(NavigationActivity::class.java).setup().get()
        // Gives the activity about 300 ms of real time to finish its first loads, such as
        // restoring the queue or the last listened episode.
        settle(300)
    }

    /**
     * Blocks on the server's detail call; the returned podcast carries the url, title and
     * audioDuration the tests compare against.
     */
    private fun podcast(id: Int): Podcast = DataManager.getPodcastDetails(id).blockingGet().podcast

    /**
     * The uri of the item loaded in the player, or null when there is no player or no media item.
     */
    private fun uri() = player?.currentMediaItem?.localConfiguration?.uri?.toString()

    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // The bound is wall-clock time, not looper time: each step advances the looper 50 ms but
        // sleeps only 10 ms, so settle(300) can give the looper over a second of virtual time.
        while (System.currentTimeMillis() < end) step()
    }

    private fun step() {
        // idleFor runs the tasks due on the paused main looper and moves its clock; the sleep
        // gives ExoPlayer's playback thread real time, since it does not follow the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }

    private fun waitFor(what: String, timeoutMillis: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition() && System.currentTimeMillis() < end) step()
        // The condition is checked once more after the loop, so a timeout fails with a message
        // holding the player state and loaded uri.
        assertTrue("waiting for $what; player state ${player?.playbackState}, media ${uri()}", condition())
    }

    @Suppress("UNCHECKED_CAST")
    private fun <K> serverCounter(name: String) =
        StubServer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as Map<K, Int>

    @Test
    fun playsAnEpisodeFromTheServerAndTheNextOneWhenItEnds() {
        start()
        val first = podcast(101)
        val second = podcast(102)
        // With second as the only playlist entry, the end of first has a next episode to move to.
        PlayerManager.listOfCurrentPlaylistPodcastsPlaying = mutableListOf(second)
        activity.playPodcast(first)
        waitFor("the episode to be ready") { player?.playbackState == Player.STATE_READY }
        println("ExoPlayer: state ${player?.playbackState}, playing ${player?.isPlaying}, duration ${player?.duration}")
        assertEquals(first.podcast_url, uri())
        assertEquals(first.title, activity.findViewById<TextView>(R.id.playerPodcastTitle).text.toString())

        // audioDuration is "mm:ss": for example "0:45" gives 45 s, and the seek goes to 44 000 ms,
        // leaving one second before the end triggers the next episode.
        activity.seekToPosition((first.audioDuration.split(":").let { it[0].toInt() * 60 + it[1].toInt() } - 1) * 1000)
        waitFor("the next episode") { PlayerManager.getCurrentPodcast?.id == second.id && uri() == second.podcast_url }
        assertEquals(second.title, activity.findViewById<TextView>(R.id.playerPodcastTitle).text.toString())
    }

    @Test
    fun pauseSeekSkipSecondsSpeedAndSleepTimer() {
        start()
        val podcast = podcast(112)
        activity.playPodcast(podcast)
        waitFor("the episode to play") { player?.isPlaying == true }

        activity.seekToPosition(10_000)
        // From 10 s, the forward skip should land near 40 s and the back skip near 30 s; the 1 s
        // tolerance covers playback running between calls.
        activity.nextSecondsPodcast()
        assertEquals(40_000.0, player!!.currentPosition.toDouble(), 1_000.0)
        activity.prevSecondsPodcast()
        assertEquals(30_000.0, player!!.currentPosition.toDouble(), 1_000.0)

        activity.findViewById<View>(R.id.playSpeedBtn).performClick()
        val speedBar = ShadowDialog.getLatestDialog().findViewById<SeekBar>(R.id.speedSeekBar)
        // The test expects progress 20 to mean speed 1.5. The shadow's stop-tracking call stands
        // in for the user lifting a finger, and that call is what stores the speed under
        // PLAYBACK_KEY and applies it to the player.
        speedBar.progress = 20
        shadowOf(speedBar).onSeekBarChangeListener.onStopTrackingTouch(speedBar)
        assertEquals(1.5f, SharedPref.getFloatFromSharedPrefs("PLAYBACK_KEY"), 0.01f)
        assertEquals(1.5f, player!!.playbackParameters.speed, 0.01f)

        waitFor("playing after the seeks") { player?.isPlaying == true }
        activity.toggleCurrent()
        assertFalse(player!!.playWhenReady)
        // After pausing near 30 s, the listened position must reach Room; while there is no row
        // yet the query errors, which counts as 0 so the wait keeps polling.
        waitFor("the progress in Room") {
            DataManager.getListenedPodcastById(podcast.id).subscribeOn(Schedulers.io()).map { it.podcast.durationListenedInMillis }
                .onErrorReturnItem(0L).blockingGet() >= 29_000
        }

        activity.toggleCurrent()
        waitFor("playing again") { player?.isPlaying == true }
        activity.findViewById<View>(R.id.sleepPodcastBtn).performClick()
        val sleepDialog = ShadowDialog.getLatestDialog()
        // Checking option 5 and dismissing the dialog selects a five-minute sleep timer.
        sleepDialog.findViewById<RadioButton>(R.id.sleepOption5).isChecked = true
        sleepDialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, PlayerManager.selectedPlayerSleepOption)
        // Five minutes pass on the looper clock without real time, firing the timer; it pauses
        // playback and resets the option to TIMER_SLEEP_STOP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(PlaybackStateCompat.STATE_PAUSED, PlayerManager.singleStreamingManager!!.mLastPlaybackState)
        assertEquals(Constants.TIMER_SLEEP_STOP, PlayerManager.selectedPlayerSleepOption)
    }

    @Test
    fun theListenedPositionIsResumedOnTheNextPlay() {
        start()
        val first = podcast(111)
        val other = podcast(110)
        activity.playPodcast(first)
        waitFor("the episode to be ready") { player?.playbackState == Player.STATE_READY }
        // The position 20 s into the first episode is saved when another episode starts; replaying
        // the first must resume from at least 19 s, allowing for rounding.
        activity.seekToPosition(20_000)
        activity.playPodcast(other)
        waitFor("the other episode") { uri() == other.podcast_url }

        activity.playPodcast(first)
        waitFor("the first episode at its saved position") { uri() == first.podcast_url && player!!.currentPosition >= 19_000 }
    }

    @Test
    fun nextAndPreviousStopAtTheEndsOfThePlaylistPassingPlusEpisodesForAFreeUser() {
        start()
        val first = podcast(105)
        val plusOnly = podcast(202)
        val last = podcast(106)
        PlayerManager.listOfCurrentPlaylistPodcastsPlaying = mutableListOf(plusOnly, last)
        activity.playPodcast(first, false)

        // playPrev at the first episode keeps it current. playNext skips the Plus-only 202 for a
        // free user and lands on 106, the last entry, so hasNextPodcast turns false and a further
        // playNext stays there. playPrev from 106 skips 202 again and returns to 105.
        activity.playPrev()
        assertEquals(first.id, PlayerManager.getCurrentPodcast?.id)
        activity.playNext()
        assertEquals(last.id, PlayerManager.getCurrentPodcast?.id)
        assertFalse(PlayerManager.hasNextPodcast)
        activity.playNext()
        assertEquals(last.id, PlayerManager.getCurrentPodcast?.id)
        activity.playPrev()
        assertEquals(first.id, PlayerManager.getCurrentPodcast?.id)
        assertTrue(PlayerManager.hasNextPodcast)
    }

    @Test
    fun addToQueueIsStoredPlaysBeforeThePlaylistAndIsRestoredAtStart() {
        start()
        val playing = podcast(301)
        val fromPlaylist = podcast(303)
        val queued = podcast(107)
        PlayerManager.listOfCurrentPlaylistPodcastsPlaying = mutableListOf(fromPlaylist)
        activity.playPodcast(playing, false)

        // The sheet needs a DownloadsViewModel; one scoped to the activity is enough here.
        val delegate = ViewModelProvider(activity)[DownloadsViewModel::class.java]
        val sheet = EpisodeExtraActionsBottomSheet(queued, delegate)
        sheet.show(activity.supportFragmentManager, "episode actions")
        settle(200)
        sheet.requireView().findViewById<View>(R.id.btnAddToQueue).performClick()
        // A queued episode goes right after the current one and before the remaining playlist
        // entries.
        assertEquals(listOf(playing.id, queued.id, fromPlaylist.id), PlayerManager.listOfCurrentPodcastsPlaying.map { it.id })
        waitFor("the stored queue") { DataManager.getCustomQueuePodcasts().blockingFirst().map { it.id } == listOf(queued.id) }

        // The in-memory queue is emptied, so the second start can only get the queued episode back
        // from storage.
        PlayerManager.listOfCurrentQueuePodcastsPlaying.clear()
        start()
        waitFor("the restored queue") { PlayerManager.listOfCurrentQueuePodcastsPlaying.map { it.id } == listOf(queued.id) }
    }

    @Test
    fun queueSheetPlaysAPickedItemDroppingTheOnesBeforeAndClearsTheQueue() {
        start()
        val playing = podcast(501)
        val skipped = podcast(502)
        val picked = podcast(504)
        val queued = podcast(108)
        PlayerManager.listOfCurrentPlaylistPodcastsPlaying = mutableListOf(skipped, picked)
        PlayerManager.addPodcastToCustomQueue(queued)
        activity.playPodcast(playing, false)

        val sheet = PodcastsQueueBottomSheet(playing, activity)
        sheet.show(activity.supportFragmentManager, "queue")
        settle(300)
        val playlist = sheet.requireView().findViewById<DragListView>(R.id.rvPlaylistQueue).recyclerView
        // The sheet lists the two playlist entries. Clicking position 1 plays picked and drops
        // both entries, the skipped one before it and picked itself, which empties the playlist.
        // The custom queue with 108 is a separate list, which the clear button then empties in
        // memory and in storage.
        assertEquals(2, playlist.adapter!!.itemCount)
        playlist.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(picked.id, PlayerManager.getCurrentPodcast?.id)
        assertTrue(PlayerManager.listOfCurrentPlaylistPodcastsPlaying.isEmpty())

        sheet.requireView().findViewById<View>(R.id.btnClearCustomQueue).performClick()
        assertTrue(PlayerManager.listOfCurrentQueuePodcastsPlaying.isEmpty())
        waitFor("the stored queue emptied") { DataManager.getCustomQueuePodcasts().blockingFirst().isEmpty() }
    }

    @Test
    fun continueListeningIsNewestFirstRemovesAndLoadsTheNewestPausedAtStart() {
        val older = podcast(601)
        val newer = podcast(602)
        // The third argument orders the rows: the entry given 2 000 is listed ahead of the one
        // given 1 000, whatever order they were added in.
        DataManager.addListenedPodcast(older, 5_000, 1_000L)
        DataManager.addListenedPodcast(newer, 7_000, 2_000L)
        val viewModel = ContinueListeningViewModel()
        viewModel.loadListenedPodcasts()
        waitFor("both listened podcasts") { viewModel.listenedPodcasts.value?.data?.map { it.id } == listOf(newer.id, older.id) }
        assertEquals(7_000L, viewModel.listenedPodcasts.value!!.data!![0].durationListenedInMillis)

        start()
        // At start the newest listened episode becomes the current podcast, but its media is not
        // loaded into the player, so the uri differs from its url.
        waitFor("the newest loaded into the player") { PlayerManager.getCurrentPodcast?.id == newer.id }
        assertFalse(uri() == newer.podcast_url)

        viewModel.removeListenedPodcast(newer.id)
        waitFor("the removed row gone") { viewModel.listenedPodcasts.value?.data?.map { it.id } == listOf(older.id) }
    }

    @Test
    fun anEpisodeWithAnAdvertisementPlaysTheAdFirstAndBothAreCounted() {
        start()
        val podcast = podcast(302)
        // Baselines taken before playing, so the check below only looks for one more listen each,
        // for the ad keyed "1" and for the episode.
        val adListens = serverCounter<String>("adListens")["1"] ?: 0
        val listens = serverCounter<Int>("listens")[podcast.id] ?: 0
        activity.playPodcast(podcast)

        // Episode 302 carries an advertisement: the ad view shows its title, its audio plays first
        // and the close button appears once the ad can be skipped. After that the episode itself
        // loads.
        assertTrue(PlayerManager.isAdverPlaying)
        val adView = activity.findViewById<AdvertisementView>(R.id.advertisementView)
        assertEquals(View.VISIBLE, adView.visibility)
        assertEquals(podcast.advertisement!!.title, adView.findViewById<TextView>(R.id.adTitle).text.toString())
        waitFor("the ad audio") { uri() == podcast.advertisement!!.advUrl }
        waitFor("the close button once skippable") { adView.findViewById<View>(R.id.closeAdBtn).visibility == View.VISIBLE }
        waitFor("the episode after the ad") { !PlayerManager.isAdverPlaying && uri() == podcast.podcast_url }
        waitFor("the server counts") {
            serverCounter<String>("adListens")["1"] == adListens + 1 && serverCounter<Int>("listens")[podcast.id] == listens + 1
        }
    }

    @Test
    fun bufferingIsNoErrorAndAPauseWhileBufferingHolds() {
        start()
        val manager = PlayerManager.singleStreamingManager!!
        val states = mutableListOf<Int>()
        // Delegating to the activity keeps the UI behaviour while recording every state the
        // manager reports, so any STATE_ERROR during buffering would be seen.
        manager.subscribesCallBack(object : CurrentSessionCallback by activity {
            override fun updatePlaybackState(state: Int, withAutoSeek: Boolean) {
                states += state
                activity.updatePlaybackState(state, withAutoSeek)
            }
        })
        // The pause comes right after play, while the stream is still loading.
        var stateAtPause = -1
        player!!.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // -1 means no play has happened yet. The first play sets 0 and posts a pause,
                // which records the player state at that moment, so the later toggleCurrent play
                // is not paused again.
                if (playWhenReady && stateAtPause == -1) {
                    stateAtPause = 0
                    Handler(Looper.getMainLooper()).post { stateAtPause = player!!.playbackState; manager.onPause() }
                }
            }
        })
        activity.playPodcast(podcast(109))
        waitFor("the episode loaded") { player?.playbackState == Player.STATE_READY }
        settle(500)
        // The pause landed while the stream was buffering. It must produce no error state, and it
        // must hold once the media is ready: the player stays paused and the manager reports
        // STATE_PAUSED.
        assertEquals(Player.STATE_BUFFERING, stateAtPause)
        assertFalse(states.contains(PlaybackStateCompat.STATE_ERROR))
        assertFalse(player!!.isPlaying)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, manager.mLastPlaybackState)

        activity.toggleCurrent()
        waitFor("playing after the pause") { player?.isPlaying == true }
    }

    @Test
    fun focusReturningResumesOnlyWhatItsLossPaused() {
        start()
        activity.playPodcast(podcast(104))
        waitFor("the episode to play") { player?.isPlaying == true }
        val focus = shadowOf(activity.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // A transient loss pauses playback and the following gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(player!!.playWhenReady)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitFor("playing once focus is back") { player?.isPlaying == true }

        activity.toggleCurrent()
        // Here the user paused first, so the same loss and gain must leave playback paused, which
        // the 500 ms settle gives a chance to show.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        settle(500)
        assertFalse(player!!.playWhenReady)
    }

    @Test
    fun stopEndsTheAudioAndPlayStartsItAgain() {
        start()
        activity.playPodcast(podcast(103))
        waitFor("the episode to play") { player?.isPlaying == true }
        // onStop leaves the manager in STATE_STOPPED, yet toggleCurrent must still start the same
        // episode again.
        PlayerManager.singleStreamingManager!!.onStop()
        settle(300)
        assertFalse(player!!.isPlaying)
        assertEquals(PlaybackStateCompat.STATE_STOPPED, PlayerManager.singleStreamingManager!!.mLastPlaybackState)

        activity.toggleCurrent()
        waitFor("playing again") { player?.isPlaying == true }
    }

    @Test
    fun playAfterAFailedStreamLoadsItAgain() {
        start()
        val podcast = podcast(108)
        // The ".missing" suffix makes the server fail the media request, so the player ends with
        // an error.
        activity.playPodcast(podcast.copy(podcast_url = podcast.podcast_url + ".missing"))
        waitFor("the failed stream") { player?.playerError != null }
        // The stream can be had again (as after a dropped connection) and the user presses play.
        PlayerManager.playingPodcast = podcast
        activity.toggleCurrent()
        waitFor("playing after the failure") { player?.isPlaying == true }
    }

    @Test
    fun aNewStreamingManagerHearsTheSharedPlayer() {
        start()
        // Only the manager singleton is cleared, while the shared ExoPlayer stays. The second
        // start builds a new manager, which must still receive the player's STATE_PLAYING.
        AudioStreamingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        start()
        activity.playPodcast(podcast(107))
        waitFor("the new manager told of playing") {
            PlayerManager.singleStreamingManager!!.mLastPlaybackState == PlaybackStateCompat.STATE_PLAYING
        }
    }
}
