package com.garrivia.podu.utils

import android.os.Handler
import android.os.Looper
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Advertisement
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.states.CustomAudioAd
import com.garrivia.podu.player.audiostreamer.AudioPlaybackListener
import com.garrivia.podu.player.audiostreamer.AudioStreamingManager
import com.garrivia.podu.player.audiostreamer.ImaService
import com.garrivia.podu.player.audiostreamer.MediaMetaData
import com.garrivia.podu.views.AdvertisementView
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * What is playing and what plays next. The list played through is the podcasts already moved past
 * with "next", the playing one, the custom queue ("next in queue") and the rest of the list the
 * playing one was picked from (playlist); a podcast is in it once.
 */
object PlayerManager {

    var singleStreamingManager: AudioStreamingManager? = null
    var adTagUrl: String? = null
    private var imaService: ImaService? = null
    private var advertisementView: AdvertisementView? = null

    var playingPodcast: Podcast? = null
    val getCurrentPodcast: Podcast?
        get() = playingPodcast

    /** The podcast whose progress AudioPlaybackListener saves when the media changes. */
    var previousPodcast: Podcast? = null
    var indexOfPlayingPodcast: Int = -1
    var latestMediaSeekPosition: Long = 0L
    var latestMediaData: MediaMetaData? = null

    // Podcasts moved past with "next", so "previous" can go back to them. A new playlist starts afresh.
    private val playedPodcasts = mutableListOf<Podcast>()
    var listOfCurrentPlaylistPodcastsPlaying: MutableList<Podcast> = mutableListOf()
        set(value) {
            field = value
            playedPodcasts.clear()
        }
    var listOfCurrentQueuePodcastsPlaying: MutableList<Podcast> = mutableListOf()
    val listOfCurrentPodcastsPlaying: List<Podcast>
        get() = concatenate(
            playedPodcasts,
            listOfNotNull(playingPodcast),
            listOfCurrentQueuePodcastsPlaying,
            listOfCurrentPlaylistPodcastsPlaying
        ).distinctBy { it.id }
    // A free user moves past the podcasts of Plus shows, as a tap on one leads to the Plus offer.
    private val nextPodcast: Podcast?
        get() = listOfCurrentPodcastsPlaying.drop(indexOfPlayingPodcast + 1)
            .firstOrNull { it.show?.isPoduPLus != true || PlusUserUtils.isPlusUser() }
    val hasNextPodcast: Boolean
        get() = indexOfPlayingPodcast >= 0 && nextPodcast != null

    var isAdverPlaying: Boolean = false
    var isCurrentAdShouldBeSkipped: Boolean = false
    val getCurrentCustomAudioAd: CustomAudioAd?
        get() = PoduAdsManager.currentCustomAd
    private var isCustomAdPlaying = false

    var selectedPlayerSleepOption: Int = Constants.TIMER_SLEEP_STOP

    private val handler = Handler(Looper.getMainLooper())
    private val sleepAction = Runnable {
        selectedPlayerSleepOption = Constants.TIMER_SLEEP_STOP
        singleStreamingManager?.onPause()
    }
    private val allowSkipAdAction = Runnable {
        isCurrentAdShouldBeSkipped = true
        advertisementView?.showCloseButton()
    }

    fun initImaService(view: AdvertisementView) {
        advertisementView = view
        imaService = ImaService().apply { init(view) }
    }

    /**
     * Called by the streaming manager when a new podcast starts. The play is counted on the server;
     * then a free user hears the podcast's own ad first, or, without one, an IMA ad is asked for
     * while the podcast plays. True when the podcast's ad took the player.
     */
    fun playAdvertisementFirst(): Boolean {
        val podcast = getCurrentPodcast ?: return false
        DataManager.addNewPodcastPlayed(podcast.id, DataManager.getUserId())
            .subscribeOn(Schedulers.io())
            .subscribeBy(onSuccess = { }, onError = { })
        if (PlusUserUtils.isPlusUser()) return false
        val advertisement = podcast.advertisement
        if (advertisement == null) {
            advertisementView?.let { view ->
                adTagUrl?.let { imaService?.requestAds(it, AudioPlaybackListener.exoMediaPlayer, view.context) }
            }
            return false
        }
        playCustomAdvertisement(advertisement)
        return true
    }

    private fun playCustomAdvertisement(advertisement: Advertisement) {
        isAdverPlaying = true
        isCustomAdPlaying = true
        isCurrentAdShouldBeSkipped = false
        PoduAdsManager.currentCustomAd = CustomAudioAd(
            advertisement.id.toString(),
            advertisement.targetUrl ?: "",
            advertisement.imgUrl,
            advertisement.title,
            advertisement.getCorrectLangActionText() ?: "",
            advertisement.audioDuration.timeToSeconds().toDouble()
        )
        singleStreamingManager?.playMediaWithSpeedRate(advertisement.toMediaMetaData(), 1f)
        PoduAdsManager.recordAdListen(advertisement.id.toString())
        // "skippable" is the number of seconds after which the ad may be closed; 0 never.
        if (advertisement.skipDuration > 0) {
            handler.postDelayed(allowSkipAdAction, advertisement.skipDuration * 1000L)
        }
    }

    /**
     * The podcast's own ad ended: its podcast plays. IMA ads are handed back by ImaService.
     */
    fun onAdvertisementCompleted() {
        if (isCustomAdPlaying) {
            handler.removeCallbacks(allowSkipAdAction)
            isCustomAdPlaying = false
            isAdverPlaying = false
            playCurrentSongInPlayer()
        }
    }

    fun skipCurrentAd() {
        if (isCustomAdPlaying) onAdvertisementCompleted() else imaService?.skipAd()
    }

    fun playCurrentSongInPlayer() {
        singleStreamingManager?.onPlay(latestMediaData ?: getCurrentPodcast?.toMediaMetaData())
    }

    /**
     * Makes the next podcast the playing one; it and the playlist items passed over leave the
     * playlist, while a queued one stays queued until it has been heard to the end.
     */
    fun skipToNextPodcast(): Podcast? {
        val next = nextPodcast ?: return null
        playingPodcast?.let { playedPodcasts.add(it) }
        listOfCurrentPlaylistPodcastsPlaying.indexOfFirst { it.id == next.id }.let { index ->
            if (index >= 0) listOfCurrentPlaylistPodcastsPlaying.subList(0, index + 1).clear()
        }
        playingPodcast = next
        indexOfPlayingPodcast = listOfCurrentPodcastsPlaying.indexOfFirst { it.id == next.id }
        return next
    }

    /**
     * Goes back to the podcast last moved past; the playing one goes back to the head of the
     * playlist, unless it is a queued one.
     */
    fun skipToPreviousPodcast(): Podcast? {
        val previous = playedPodcasts.removeLastOrNull() ?: return null
        playingPodcast?.let { playing ->
            if (listOfCurrentQueuePodcastsPlaying.none { it.id == playing.id }) {
                listOfCurrentPlaylistPodcastsPlaying.add(0, playing)
            }
        }
        playingPodcast = previous
        indexOfPlayingPodcast = listOfCurrentPodcastsPlaying.indexOfFirst { it.id == previous.id }
        return previous
    }

    fun playNextSecondsPodcast(): Number {
        singleStreamingManager?.onNextNumberOfSeconds()
        latestMediaSeekPosition = (singleStreamingManager?.lastSeekPosition() ?: 0).toLong()
        return latestMediaSeekPosition
    }

    fun playPrevSecondsPodcast(): Number {
        singleStreamingManager?.onPrevNumberOfSeconds()
        latestMediaSeekPosition = (singleStreamingManager?.lastSeekPosition() ?: 0).toLong()
        return latestMediaSeekPosition
    }

    fun addPodcastToCustomQueue(podcast: Podcast) {
        if (listOfCurrentQueuePodcastsPlaying.none { it.id == podcast.id }) {
            listOfCurrentQueuePodcastsPlaying.add(podcast)
            DataManager.addCustomQueuePodcast(podcast)
        }
    }

    fun removeFinishedPodcastFromQueue(podcast: Podcast?) {
        podcast ?: return
        if (listOfCurrentQueuePodcastsPlaying.removeAll { it.id == podcast.id }) {
            DataManager.removeCustomQueuePodcast(podcast.id)
        }
    }

    /**
     * Minutes until playback pauses; TIMER_SLEEP_STOP cancels, TIMER_SLEEP_END pauses when the
     * playing episode ends (the streaming manager reads it then).
     */
    fun scheduleSleepTimer(minutes: Int) {
        selectedPlayerSleepOption = minutes
        handler.removeCallbacks(sleepAction)
        if (minutes != Constants.TIMER_SLEEP_STOP && minutes != Constants.TIMER_SLEEP_END) {
            handler.postDelayed(sleepAction, minutes * Constants.SECONDS * Constants.MILLISECONDS.toLong())
        }
    }
}
