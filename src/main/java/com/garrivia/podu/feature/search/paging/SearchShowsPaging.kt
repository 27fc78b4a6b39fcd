/*
 * Loads show search results for the Paging library, with each load calling
 * DataManager.getSearchShows on the io scheduler. It uses the query set by setParams, or an empty
 * string if none was set. The page given to setParams is the start key for any load without a key.
 * Each response maps to a Page with its previous and next keys, while a null data list or a stream
 * error maps to LoadResult.Error.
 */
package com.garrivia.podu.feature.search.paging

import androidx.paging.PagingState
import androidx.paging.rxjava2.RxPagingSource

import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Show

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class SearchShowsPaging: RxPagingSource<Int, Show>() {

    var query: String? = null
    var page = 1

    fun setParams(page: Int, query: String) {
        this.page = page
        this.query = query
    }

    override fun getRefreshKey(state: PagingState<Int, Show>): Int? {
        state.anchorPosition?.let { anchorPosition ->
            state.closestPageToPosition(anchorPosition)?.let { anchorPage ->
                val prevKey = anchorPage.prevKey
                val nextKey = anchorPage.nextKey

                // Returns the key of the page holding the anchor: one past its previous key,
                // otherwise one before its next key, otherwise null.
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

    override fun loadSingle(params: LoadParams<Int>): Single<LoadResult<Int, Show>> {
        val currentLoadingPageKey = params.key ?: page
        return DataManager.getSearchShows(query?:"", currentLoadingPageKey).subscribeOn(Schedulers.io()).map {
            // pages hold 10 items; no next page once the total is covered
            val remainingItems: Float = (it.shows.total) - (currentLoadingPageKey*10f)
            // With a total of 30, page 3 leaves 0 remaining, so loading stops; page 2 leaves 10,
            // so page 3 follows.
            val nextPageKey = if(remainingItems <= 0) null else currentLoadingPageKey + 1
            val previousPageKey = if(currentLoadingPageKey <= 1) null else currentLoadingPageKey - 1
            if(it.shows.data!=null) {
                LoadResult.Page(it.shows.data, previousPageKey, nextPageKey)
            }
            else {
                // A null list fails this load instead of producing an empty Page.
                LoadResult.Error(Throwable("empty shows"))

            }
        }.onErrorReturn { LoadResult.Error(it) }
    }
}
