/*
 * Declares the search calls: top searched suggestions, and paged search of podcasts or shows by
 * query text and page number. Each call returns an RxJava Single.
 */
package com.garrivia.podu.data.remote.search

import com.garrivia.podu.data.models.SearchPodcastsResponse
import com.garrivia.podu.data.models.SearchShowsResponse
import com.garrivia.podu.data.models.TopSearchedResponse

import io.reactivex.Single

interface ISearchServices {
    fun getTopSearchedShows(): Single<TopSearchedResponse>
    fun getSearchPodcasts(query: String, page: Int): Single<SearchPodcastsResponse>
    fun getSearchShows(query: String, page: Int): Single<SearchShowsResponse>
}
