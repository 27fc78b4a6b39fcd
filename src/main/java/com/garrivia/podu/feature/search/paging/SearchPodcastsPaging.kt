/*
 * Loads podcast search results page by page for the Paging library, fetching each page through
 * DataManager.getSearchPodcasts on the io scheduler. setParams should run before loading: its page
 * is used whenever a load carries no key, and its query goes with every request, or an empty
 * string if unset. A missing data list or any stream error becomes a LoadResult.Error.
 */
package com.garrivia.podu.feature.search.paging

import androidx.paging.PagingState
import androidx.paging.rxjava2.RxPagingSource

import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Podcast

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class SearchPodcastsPaging: RxPagingSource<Int, Podcast>() {

    var query: String? = null
    var page = 1

    fun setParams(page: Int, query:String) {
        this.page = page
        this.query = query
    }

    override fun getRefreshKey(state: PagingState<Int, Podcast>): Int? {
        state.anchorPosition?.let { anchorPosition ->
            state.closestPageToPosition(anchorPosition)?.let { anchorPage ->
                val prevKey = anchorPage.prevKey
                val nextKey = anchorPage.nextKey

                // Recovers the key of the page nearest the anchor: a prevKey of 2 gives 3,
                // otherwise a nextKey of 4 gives 3.
                return if(prevKey!=null) {
                    prevKey + 1
                } else if (nextKey!=null) {
                    nextKey - 1
                } else {
                    null
                }

            }
        }
        return null
    }

    override fun loadSingle(params: LoadParams<Int>): Single<LoadResult<Int, Podcast>> {
        val currentLoadingPageKey = params.key ?: page
        return DataManager.getSearchPodcasts(query?:"", currentLoadingPageKey).subscribeOn(Schedulers.io()).map {
            // pages hold 10 items; no next page once the total is covered
            val remainingItems: Float = it.podcasts.total - (currentLoadingPageKey*10f)
            // With a total of 25, page 2 leaves 5 remaining, so the next key is 3; page 3 leaves
            // -5, so the next key is null.
            val nextPageKey = if(remainingItems <= 0) null else currentLoadingPageKey + 1
            // Page 1 and below have no previous key, which stops loading upward.
            val previousPageKey = if(currentLoadingPageKey <= 1) null else currentLoadingPageKey - 1
            if(it.podcasts.data!=null) {
                LoadResult.Page(it.podcasts.data, previousPageKey, nextPageKey)
            }
            else {
                LoadResult.Error(Throwable("empty podcasts"))

            }
        }.onErrorReturn { LoadResult.Error(it) }
    }
}
