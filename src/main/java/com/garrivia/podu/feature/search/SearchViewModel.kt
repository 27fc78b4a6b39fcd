package com.garrivia.podu.feature.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.search.paging.SearchPodcastsPaging
import com.garrivia.podu.feature.search.paging.SearchShowsPaging
import com.garrivia.podu.utils.getServerErrorMessage
import com.garrivia.podu.utils.SingleLiveEvent
import com.garrivia.podu.views.PodcastView
import com.garrivia.podu.views.ShowView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchViewModel : ViewModel(),
                        PodcastView.EpisodeActionsDelegate,
                        ShowView.ShowActionsDelegate {

    /** Rx dispose bag */
    private val disposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /** Called when an error occured */
    private val _error = MutableLiveData<String>()

    /** Called when an error occured */
    val error: LiveData<String>
        get() = _error

    /** Success event */
    private val _success = MutableLiveData<Int>()

    /** Success event */
    val success: LiveData<Int>
        get() = _success

    /** Top searched shows list */
    private val _topSearched = MutableLiveData<List<Show>>()

    /** Top searched shows list */
    val topSearched: MutableLiveData<List<Show>>
        get() = _topSearched

    /** Used for showing loading indicator */
    private val _inProgress = MutableLiveData<Boolean>()

    /** Used for showing loading indicator */
    val inProgress: LiveData<Boolean>
        get() = _inProgress

    /** Triggered when fav button for an episode is clicked */
    private val _toggleFav = MutableLiveData<Int>()

    /** Triggered when fav button for an episode is clicked */
    val toggleFav: LiveData<Int>
        get() = _toggleFav

    /** Triggered to navigate to signup screen */
    private val _navigateToSignUp = MutableLiveData<Boolean>()

    /** Triggered to navigate to signup screen */
    val navigateToSignUp: LiveData<Boolean>
        get() = _navigateToSignUp

    /** Triggered to play a podcast */
    private val _playPodcast = SingleLiveEvent<Podcast>()

    /** Triggered to play a podcast */
    val playPodcast: LiveData<Podcast>
        get() = _playPodcast

    /** Triggered to open episodes details */
    private val _openPodcastDetails = SingleLiveEvent<Podcast>()

    /** Triggered to open episodes details */
    val openPodcastDetails: LiveData<Podcast>
        get() = _openPodcastDetails

    /** Episodes paging data */
    private val _podcastsPage = MutableLiveData<PagingData<Podcast>>()

    /** Episodes paging data */
    val podcastsPage: LiveData<PagingData<Podcast>>
        get() = _podcastsPage

    /** Shows paging data */
    private val _showsPage = MutableLiveData<PagingData<Show>>()

    /** Shows paging data */
    val showsPage: LiveData<PagingData<Show>>
        get() = _showsPage

    /** Triggered to open show details */
    private val _openShowDetails = SingleLiveEvent<Show>()

    /** Triggered to open show details */
    val openShowDetails: LiveData<Show>
        get() = _openShowDetails

    /** The running search's collectors, cancelled when the next search starts */
    private var podcastsJob: Job? = null
    private var showsJob: Job? = null

    /** Start new search */
    fun searchItems(query: String) {
        _inProgress.postValue(true)
        // Uses setValue, not postValue, so old results clear right away, before either new search
        // emits. setValue throws off the main thread, so this method must be called on the main
        // thread.
        _showsPage.value = PagingData.empty()
        _podcastsPage.value = PagingData.empty()
        podcastsJob?.cancel()
        podcastsJob = viewModelScope.launch {
            // The factory builds a fresh source for every generation, set to this query.
            // Pages load 10 items at a time. cachedIn keeps loaded pages while this search runs, so
            // observers that re-subscribe after a configuration change reuse them. collect
            // suspends until the next search or onCleared cancels this coroutine.
            Pager(PagingConfig(pageSize = 10), pagingSourceFactory = { SearchPodcastsPaging().apply { setParams(1, query) } })
                    .flow
                    .cachedIn(this)
                    .collect {
                        // Either search's first page hides the loader, so it can vanish while
                        // the other list is still loading.
                        _inProgress.postValue(false)
                        _podcastsPage.postValue(it)
                    }

        }

        // Runs in its own coroutine so shows load alongside episodes instead of waiting for the
        // episode flow, which never completes.
        showsJob?.cancel()
        showsJob = viewModelScope.launch {
            Pager(PagingConfig(pageSize = 10), pagingSourceFactory = { SearchShowsPaging().apply { setParams(1, query) } })
                    .flow
                    .cachedIn(this)
                    .collect {
                        _inProgress.postValue(false)
                        _showsPage.postValue(it)
                    }

        }
    }

    /** Get top searched shows */
    fun getTopSearched() {
        _inProgress.postValue(true)
        val observable = DataManager.getTopSearchedShows()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        // Kept in the bag so onCleared can dispose a request that is still in flight.
        disposables.add(observable.subscribeBy(
                onError = {
                    _inProgress.postValue(false)
                    _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                },
                onSuccess = { response ->
                    _inProgress.postValue(false)
                    if (response.error == 0) {
                        // An error code of 0 means success; any other code becomes a server error
                        // message and leaves the list as it was.
                        _topSearched.postValue(response.shows)
                    } else {
                        _error.postValue(response.error.getServerErrorMessage())
                    }
                }
        ))
    }

    override fun downloadPodcast(podcast: Podcast) {
        // Do nothing
    }

    override fun removeDownloadedPodcast(podcast: Podcast) {
        // Do nothing
    }

    /** Callback for Fav icon clicks on podcastView */
    override fun favClicked(id: Int?) {
        // Guests never toggle favourites; they are sent to sign up instead.
        if (SharedPref.hasUserLoggedIn()) {
            _toggleFav.postValue(id)
        } else {
            _navigateToSignUp.postValue(true)
        }
    }

    /** Callback for subscribe button clicks on showView */
    override fun subClicked(id: Int?) {

    }

    /** Callback for episode play clicks on podcastView */
    override fun playPodcast(podcast: Podcast, sectionType: Int) {
        _playPodcast.postValue(podcast)
    }

    /** Called when a show item is clicked **/
    override fun openDetails(show: Show) {
        _openShowDetails.postValue(show)
    }

    /** Called when a podcast item is clicked **/
    override fun openPodcastDetails(podcast: Podcast) {
        _openPodcastDetails.postValue(podcast)
    }

    /** Callback for shows item clicks on ShowView */
    override fun openShow(show: Show) {
        // Same event as openDetails, so both click paths open show details the same way.
        _openShowDetails.postValue(show)
    }

    override fun onCleared() {
        super.onCleared()
        // clear(), unlike dispose(), leaves the bag usable after cancelling its subscriptions.
        disposables.clear()
    }
}
