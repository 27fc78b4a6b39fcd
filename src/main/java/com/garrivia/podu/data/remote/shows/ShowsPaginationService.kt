/*
 * Feeds the paging library the episodes of one show season, ten per page, fetched through
 * DataManager on the IO scheduler. getEpisodes must run before the first load, since loadSingle
 * force-unwraps showId and seasonId. getEpisodes also sets a reload flag, so the next load
 * restarts at page 1 whatever key the pager passes. Pages link forward only, and paging ends when
 * the response's to field is null. IO and HTTP failures become LoadResult.Error, while any other
 * error is rethrown.
 */
package com.garrivia.podu.data.remote.shows

import androidx.paging.PagingSource
import androidx.paging.PagingState

import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Podcast

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

import java.io.IOException

class ShowsPaginationService : AbstractShowsPaginationService()
{
    private var showId: Int? = null
    private var seasonId: Int? = null
    private var orderDescending : Int = 0
    /**
     * Starts as true, so even the first load uses page 1. The first load then clears it.
     */
    private var reload: Boolean = true

    override fun getRefreshKey(state: PagingState<Int, Podcast>): Int?
    {
        return state.anchorPosition?.let { anchorPosition ->
            val anchorPage = state.closestPageToPosition(anchorPosition)
            anchorPage?.let {
                // prevKey is always null here, so this gives nextKey - 1, the anchor page's own key.
                // For example, nextKey 3 gives a refresh key of 2.
                anchorPage.prevKey?.plus(1) ?: anchorPage.nextKey?.minus(1)
            }
        }
    }

    override fun loadSingle(params: LoadParams<Int>): Single<LoadResult<Int, Podcast>>
    {
        // Example: right after getEpisodes, a load with key 4 still fetches page 1. A later load
        // with key 2 fetches page 2.
        val position = if (reload) 1 else params.key ?: 1
        reload = false

        val episodes = DataManager.getEpisodes(showId!!, seasonId!!, 10, position, orderDescending)
                            .subscribeOn(Schedulers.io())

        return episodes.map<LoadResult<Int, Podcast>> {
            LoadResult.Page(
                    data = it.episodes.data,
                    prevKey = null, // Only paging forward.
                    nextKey = if (it.episodes.to == null) null else position + 1
            )
        }
        .onErrorReturn {
            // Returning LoadResult.Error lets the pager show a retryable error state. Rethrowing
            // any other error makes the Single fail instead.
            when (it) {
                is IOException -> LoadResult.Error(it)
                is HttpException -> LoadResult.Error(it)
                else -> throw it
            }
        }
    }

    override fun getEpisodes(showId: Int, seasonId: Int, orderDescending: Int)
    {
        reload = true
        this.showId = showId
        this.seasonId = seasonId
        this.orderDescending = orderDescending
    }
}
