/*
 * Backs a show-details screen. A full load fetches the show through DataManager with RxJava,
 * reorders its seasons off the main thread and posts the result to showDetails. A later call with
 * reloadData false reuses that cached show to page the selected season's episodes, and
 * podcastPageWithAds adds ad markers to those pages. The sort order is kept in SharedPref.
 * Changing it only re-pages episodes, so a full load must have posted showDetails first.
 */
package com.garrivia.podu.feature.show_details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.insertSeparators

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.data.models.ShowView
import com.garrivia.podu.data.remote.shows.ShowsPaginationService
import com.garrivia.podu.utils.getServerErrorMessage

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class ShowDetailsViewModel : ViewModel() {
    /**
     * Holds the Rx subscriptions from getShowDetails so that onCleared can dispose them together.
     */
    private val disposables: CompositeDisposable by lazy { CompositeDisposable() }

    private val _showDetails = MutableLiveData<ShowView>()
    val showDetails: LiveData<ShowView> = _showDetails

    private val _podcasts = MutableLiveData<Pair<List<Podcast>?, Int>>()
    val podcasts: LiveData<Pair<List<Podcast>?, Int>> = _podcasts

    private val _podcastsPage = MutableLiveData<PagingData<Podcast>>()
    val podcastsPage: LiveData<PagingData<Podcast>> = _podcastsPage

    // Inserts an "AD" separator into the paged episode list
    val podcastPageWithAds: LiveData<PagingData<Any>> =
        podcastsPage.map { pagingData ->
            pagingData.insertSeparators { before: Podcast?, after: Podcast? ->
                if (counter++ % 10 == 1) {
                    "AD"
                } else null
            }
        }
    /**
     * Shared by every insertSeparators call and never reset here. The check reads the value before
     * the increment, so counts 1, 11, 21 and so on yield "AD". That means the second adjacent
     * pair, the twelfth and so on, counting across every page and every new PagingData.
     */
    internal var counter = 0

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _success = MutableLiveData<Int?>()
    val success: LiveData<Int?> = _success

    private val _inProgress = MutableLiveData<Boolean>()
    val inProgress: LiveData<Boolean> = _inProgress

    var deeplinkPodcastIdToPlay: Int = -1
    /**
     * Selects the season the paging path uses. An index out of range makes getOrNull return null,
     * so nothing is paged.
     */
    var selectedSeasonIndex = 0

    fun getShowDetails(
        showId: Int,
        slug: String = "",
        sortType: Int = showSortingOrder,
        isFreeEpisodeOnly: Boolean,
        isDetailsOnly: Boolean = false,
        reloadData: Boolean = true
    ) {
        if (reloadData) {
            // A showId of -2 skips the request and posts the default error message.
            if (showId != -2) {
                _inProgress.postValue(true)
                // The request runs on the io scheduler and callbacks run on the main thread. Both
                // outcomes clear inProgress, and a nonzero error code from the server becomes its
                // mapped message.
                disposables.add(DataManager.getShowDetails(
                    showId, slug
                ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = {
                        _inProgress.postValue(false)
                        _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                    },
                        onSuccess = {
                            _inProgress.postValue(false)
                            if (it.error == 0) {
                                // Sorting and copying the show for each podcast run on
                                // Dispatchers.Default. That is why the result is delivered with
                                // postValue.
                                viewModelScope.launch(Dispatchers.Default) {
                                    _showDetails.postValue(orderShowDetails(it.show))
                                }
                            } else _error.postValue(it.error.getServerErrorMessage())
                        })
                )
            } else
                _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
        } else {
            // Reads the show posted by an earlier full load. If none exists yet, this branch does
            // nothing.
            val show = _showDetails.value
            show?.seasons?.getOrNull(selectedSeasonIndex)?.let { season ->
                viewModelScope.launch {
                    // Each generation gets a fresh source set to this show, season and order.
                    Pager(
                        config = PagingConfig(pageSize = 10),
                        pagingSourceFactory = {
                            ShowsPaginationService().apply { getEpisodes(showId, season.id, sortType) }
                        }
                    ).flow
                        .cachedIn(viewModelScope)
                        .collect {
                            // Each generation lands here and is remapped by podcastPageWithAds.
                            _podcastsPage.postValue(it)
                        }
                }
            }
        }
    }

    // Attaches a copy of the show to every podcast of the list
    private fun removeUpdateShowInPodcast(
        podcasts: List<Podcast>?,
        resultShowView: ShowView? = null
    ) = podcasts?.map {
        // Each podcast gets a copy of the show with seasons removed. The given resultShowView is
        // preferred, then the current showDetails value. If both are null, the !! throws a
        // NullPointerException.
        it.show = Show.fromShowView(
            resultShowView?.copy(seasons = null) ?: showDetails.value?.copy(seasons = null)!!
        )
        it
    }

    private fun orderShowDetails(
        resultShow: Show
    ): ShowView {
        val showDetails = ShowView.fromShow(resultShow)
        // Seasons are sorted by position, highest first, so positions 1, 3, 2 become 3, 2, 1. Null
        // seasons become an empty list.
        val orderedSeasons =
            showDetails.seasons?.sortedByDescending { it.position } ?: arrayListOf()
        showDetails.seasons = orderedSeasons
        showDetails.seasons?.forEach { season ->
            season.podcasts = removeUpdateShowInPodcast(season.podcasts, showDetails)
        }
        return showDetails
    }

    fun toggleShowSortingOrder(
        showId: Int,
        selectedType: Int,
        isFreeEpisodeOnly: Boolean,
        isDetailsOnly: Boolean
    ) {
        // Re-selecting the current order does nothing. Otherwise the order is saved first, so
        // showSortingOrder already returns the new value when paging restarts.
        if (selectedType != showSortingOrder) {
            SharedPref.saveIntegerToSharedPrefs(
                "SHOW_DETAILS_SORT_KEY",
                selectedType
            )
            getShowDetails(
                showId,
                sortType = selectedType,
                isFreeEpisodeOnly = isFreeEpisodeOnly,
                isDetailsOnly = isDetailsOnly,
                reloadData = false
            )
        }
    }

    /**
     * Read from SharedPref on every access, including each time getShowDetails uses it as its
     * default sortType.
     */
    val showSortingOrder: Int
        get() = SharedPref.getIntegerFromSharedPrefs("SHOW_DETAILS_SORT_KEY")

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    fun getSeasonIndexForPodcast(podcastId: Int): Int {
        // Keeps the last season index whose podcasts contain the id. It stays -1 when no season
        // matches or no show is loaded.
        var seasonIndex = -1
        _showDetails.value?.seasons?.forEachIndexed { index, season ->
            if (season.podcasts?.find { it.id == podcastId } != null)
                seasonIndex = index
        }
        return seasonIndex
    }
}
