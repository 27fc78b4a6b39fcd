/*
 * Implements search by delegating each call to a Retrofit endpoint interface made lazily from the
 * non-secure factory instance. Callers never pass a page size, so the endpoint default of 10
 * applies.
 */
package com.garrivia.podu.data.remote.search

import com.garrivia.podu.data.models.SearchPodcastsResponse
import com.garrivia.podu.data.models.SearchShowsResponse
import com.garrivia.podu.data.models.TopSearchedResponse
import com.garrivia.podu.data.remote.RemoteServiceFactory

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

class SearchServices : ISearchServices {
    /**
     * Holds the Lazy object itself rather than delegating with by, so each call reads
     * service.value. The first read builds the proxy.
     */
    private val service = lazy { RemoteServiceFactory.getNonSecureInstance().create(SearchEndPoints::class.java) }

    override fun getTopSearchedShows() = service.value.getTopSearched()
    override fun getSearchPodcasts(query: String, page: Int) = service.value.getSearchPodcasts(query, page)
    override fun getSearchShows(query: String, page: Int) = service.value.getSearchShows(query, page)

    interface SearchEndPoints {
        @GET("search/suggestions")
        fun getTopSearched(): Single<TopSearchedResponse>

        // Kotlin fills in the default pageSize at the call site, so Retrofit still gets three
        // arguments. For example, query "abc" and page 2 give
        // search/podcasts?q=abc&page=2&pageSize=10.
        @GET("search/podcasts")
        fun getSearchPodcasts(
            @Query("q") query: String,
            @Query("page") page: Int,
            @Query("pageSize") pageSize: Int = 10
        ): Single<SearchPodcastsResponse>

        @GET("search/shows")
        fun getSearchShows(
            @Query("q") query: String,
            @Query("page") page: Int,
            @Query("pageSize") pageSize: Int = 10
        ): Single<SearchShowsResponse>
    }
}
