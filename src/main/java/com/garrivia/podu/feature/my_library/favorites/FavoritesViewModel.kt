/*
 * Holds the state of a favorites screen and turns server calls into LiveData that the view
 * observes. getFavoritePodcasts loads the favorite list through DataManager on an IO thread and
 * posts it sorted by publish date, or re-sorts the list it already holds. toggleFavoritePodcast
 * flips a favorite on the server, then mirrors the change through PoduApplication.toggleFav.
 * Loading and failures show up through inProgress, error and favError, while taps from podcast
 * rows arrive through the EpisodeActionsDelegate overrides and leave as events for navigation and
 * playback. Every request subscription goes into one CompositeDisposable, which onCleared clears.
 */
package com.garrivia.podu.feature.my_library.favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.utils.SingleLiveEvent
import com.garrivia.podu.utils.getServerErrorMessage
import com.garrivia.podu.views.PodcastView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class FavoritesViewModel : ViewModel(), PodcastView.EpisodeActionsDelegate {

    /**
     * Created on first use, when the first request is added; it collects each pending request so
     * onCleared can dispose of them together.
     */
    private val disposables by lazy { CompositeDisposable() }

    private val _favorites = MutableLiveData<List<Podcast>>()
    val favorites: LiveData<List<Podcast>> = _favorites

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    private val _success = MutableLiveData<Int>()
    val success: LiveData<Int> = _success

    private val _inProgress = MutableLiveData<Boolean>()
    val inProgress: LiveData<Boolean> = _inProgress

    private val _favError = MutableLiveData<Int>()
    val favError: LiveData<Int> = _favError

    private val _favRemoved = MutableLiveData<Int>()
    val favRemoved: LiveData<Int> = _favRemoved

    private val _navigateToSignUp = SingleLiveEvent<Boolean>()
    val navigateToSignUp: LiveData<Boolean> = _navigateToSignUp

    /**
     * Holds the section type first and the podcast second, as received by playPodcast.
     */
    private val _playPodcast = SingleLiveEvent<Pair<Int, Podcast>>()
    val playPodcast: LiveData<Pair<Int, Podcast>> = _playPodcast

    private val _openPodcastDetails = SingleLiveEvent<Podcast>()
    val openPodcastDetails: LiveData<Podcast> = _openPodcastDetails

    private val _openShowDetails = SingleLiveEvent<Show>()
    val openShowDetails: LiveData<Show> = _openShowDetails

    /**
     * A sortType of 1 puts the newest first; any other value, null included, reverses the
     * descending list, so the oldest comes first. withLoading only decides whether inProgress is
     * set to true before the request and back to false after it.
     */
    fun getFavoritePodcasts(
        withLoading: Boolean = true,
        sortType: Int?,
        reloadData: Boolean = true
    ) {
        when (reloadData) {
            true -> {
                if (withLoading)
                    _inProgress.postValue(true)

                // A response with error 0 replaces the list. A non-zero code is turned into a
                // message, and a thrown error posts the default message; in both failure cases
                // favorites keeps its previous value.
                DataManager.getFavorites()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onSuccess = {
                            if (withLoading)
                                _inProgress.postValue(false)

                            if (it.error == 0)
                                _favorites.postValue(
                                    if (sortType == 1) it.podcasts.sortedByDescending { p -> p.publish_date }
                                    else it.podcasts.sortedByDescending { p -> p.publish_date }.asReversed()
                                )
                            else
                                _error.postValue(it.error.getServerErrorMessage())
                        },
                        onError = {
                            if (withLoading)
                                _inProgress.postValue(false)

                            _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                        }
                    )
                    .also {
                        disposables.add(it)
                    }
            }
            else -> {
                // Re-sort the already loaded list without hitting the server, less the ones unliked since
                _favorites.value?.filter { p -> PoduApplication.checkFavStatus(p.id) }?.let { list ->
                    _favorites.postValue(
                        if (sortType == 1) list.sortedByDescending { p -> p.publish_date }
                        else list.sortedByDescending { p -> p.publish_date }.asReversed()
                    )
                }
            }
        }
    }

    fun toggleFavoritePodcast(podcastId: Int) {
        DataManager.toggleFavoritePodcast(podcastId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    if (it.error == 0) {
                        // The server's isFavorite gives the new state, so only a removal posts the
                        // id to favRemoved; adding a favorite posts nothing there.
                        if (!it.isFavorite) {
                            _favRemoved.postValue(podcastId)
                        }

                        // The local favorite state is flipped only after the server accepts the
                        // change, in either direction. The reloadData = false path of
                        // getFavoritePodcasts reads this state through checkFavStatus to drop
                        // rows.
                        PoduApplication.toggleFav(podcastId)
                    } else {
                        _error.postValue(it.error.getServerErrorMessage())
                        // favError receives the id on both failure paths, and the local favorite
                        // state is left as it was.
                        _favError.postValue(podcastId)
                    }
                },
                onError = {
                    _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                    _favError.postValue(podcastId)
                }
            )
            .also {
                disposables.add(it)
            }
    }

    override fun onCleared() {
        super.onCleared()
        // clear disposes of every pending request, so none of them posts after the ViewModel is
        // gone.
        disposables.clear()
    }

    override fun playPodcast(podcast: Podcast, sectionType: Int) {
        _playPodcast.postValue(Pair(sectionType, podcast))
    }

    override fun openPodcastDetails(podcast: Podcast) {
        _openPodcastDetails.postValue(podcast)
    }

    override fun openDetails(show: Show) {
        _openShowDetails.postValue(show)
    }

    override fun downloadPodcast(podcast: Podcast) {
    }

    override fun removeDownloadedPodcast(podcast: Podcast) {
    }

    override fun favClicked(id: Int?) {
        // With no logged-in user, no request is made and a sign-up navigation event is posted
        // instead. A null id is sent to the server as 0.
        if (SharedPref.hasUserLoggedIn())
            toggleFavoritePodcast(id ?: 0)
        else
            _navigateToSignUp.postValue(true)
    }
}
