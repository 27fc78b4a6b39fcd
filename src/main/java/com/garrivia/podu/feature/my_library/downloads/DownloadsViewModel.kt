/*
 * Loads the user's downloaded podcasts from DataManager, sorts them by publish date and exposes
 * them as a Resource through LiveData. It also turns row actions from the podcast list into
 * LiveData events for the screen. getDownloadedPodcasts either starts a fresh load on the io
 * scheduler or re-sorts the list it already holds. Load subscriptions are kept in one
 * CompositeDisposable, which is cleared in onCleared. Downloading is allowed only when the Plus
 * status is not FREE; otherwise a subscribe-flow event is posted.
 */
package com.garrivia.podu.feature.my_library.downloads

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.data.models.UserSubscriptionTypes
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.utils.SingleLiveEvent
import com.garrivia.podu.views.PodcastView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlin.Pair

class DownloadsViewModel : ViewModel(), PodcastView.EpisodeActionsDelegate {
    /**
     * Holding every load subscription here lets onCleared stop them all when the view model is
     * discarded.
     */
    private val disposables by lazy { CompositeDisposable() }

    /**
     * Also the source for re-sorting, because the no-reload path reads the list back from this
     * value.
     */
    private val _downloadedPodcasts = MutableLiveData<Resource<List<Podcast>>>()
    val downloadedPodcasts: LiveData<Resource<List<Podcast>>> = _downloadedPodcasts

    /**
     * The first value is the section type from the list and the second is the podcast to play.
     */
    private val _playPodcast = SingleLiveEvent<Pair<Int, Podcast>>()
    val playPodcast: LiveData<Pair<Int, Podcast>> = _playPodcast

    private val _openPodcastDetails = SingleLiveEvent<Podcast>()
    val openPodcastDetails: LiveData<Podcast> = _openPodcastDetails

    private val _openShowDetails = SingleLiveEvent<Show>()
    val openShowDetails: LiveData<Show> = _openShowDetails

    private val _navigateToSubscribeFlow = SingleLiveEvent<Boolean>()
    val navigateToSubscribeFlow: LiveData<Boolean> = _navigateToSubscribeFlow

    // sortType 1: most recent publish date first
    fun getDownloadedPodcasts(sortType: Int, reloadData: Boolean = true) {
        // Each emission from getDownloaded replaces the whole list, and an error posts an error
        // Resource with the default error message string. For example, with publish dates where A
        // is newest, B oldest and C in between, sortType 1 gives A, C, B, and any other value
        // reverses that to B, C, A, so items with equal dates also come out reversed.
        if (reloadData) {
            disposables.add(DataManager.getDownloaded()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = {
                                _downloadedPodcasts.postValue(Resource.error(PoduApplication.app.getString(R.string.str_default_error_message)))
                            },
                            onNext = { podcasts ->
                                _downloadedPodcasts.postValue(Resource.success(
                                        if (sortType == 1)
                                            podcasts.sortedByDescending { it.publish_date }
                                        else podcasts.sortedByDescending { it.publish_date }.reversed()))
                            }))
        } else
            _downloadedPodcasts.value?.data?.let {
                // Without a reload, the held list is only re-sorted; if no value is held, or it
                // carries no data, nothing is posted.
                _downloadedPodcasts.postValue(
                        if (sortType == 1)
                            Resource.success(it.sortedByDescending { it.publish_date })
                        else
                            Resource.success(it.sortedByDescending { it.publish_date }.reversed()))
            }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing every load still running means no result is posted after the view model is
        // gone.
        disposables.clear()
    }

    override fun playPodcast(podcast: Podcast, sectionType: Int) {
        // The pair is ordered (sectionType, podcast), and the fragment reads the podcast as
        // second.
        _playPodcast.postValue(Pair(sectionType, podcast))
    }

    override fun openPodcastDetails(podcast: Podcast) {
        _openPodcastDetails.postValue(podcast)
    }

    override fun openDetails(show: Show) {
        _openShowDetails.postValue(show)
    }

    override fun downloadPodcast(podcast: Podcast) {
        // A null Plus status counts as FREE, so until the status is known a download request leads
        // to the subscription flow; when singleStreamingManager is null, the request does nothing.
        val subscriptionType = PlusUserUtils.userPlusStatus.value?.userSubscriptionType ?: UserSubscriptionTypes.FREE
        if (subscriptionType != UserSubscriptionTypes.FREE) {
            PlayerManager.singleStreamingManager?.downloadPodcast(podcast)
        } else {
            _navigateToSubscribeFlow.postValue(true)
        }
    }

    override fun removeDownloadedPodcast(podcast: Podcast) {
        // There is no subscription check, so any user can remove a download; with no streaming
        // manager nothing happens.
        PlayerManager.singleStreamingManager?.removeDownloadPodcast(podcast)
    }

    override fun favClicked(id: Int?) {}
}
