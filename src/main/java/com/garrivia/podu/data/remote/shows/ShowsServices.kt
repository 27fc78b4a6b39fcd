/*
 * Implements the show calls by forwarding each one unchanged to a Retrofit endpoint interface,
 * built lazily from the non-secure factory instance. Path parameters fill URL segments, and the
 * remaining parameters go into the query string.
 */
package com.garrivia.podu.data.remote.shows

import com.garrivia.podu.data.models.AllShowsResponse
import com.garrivia.podu.data.models.EpisodesResponse
import com.garrivia.podu.data.models.FreeEpisodeResponse
import com.garrivia.podu.data.models.ShowDetailsResponse
import com.garrivia.podu.data.remote.RemoteServiceFactory

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

class ShowsServices : IShowsServices
{
    // Created on first access and reused by every later call.
    private val service by lazy { RemoteServiceFactory.getNonSecureInstance().create(AllShowsEndPoints::class.java) }

    override fun getAllShows(): Single<AllShowsResponse>
    {
        return service.getAllShows()
    }

    override fun getShowDetails(showId: Int, slug: String): Single<ShowDetailsResponse>
    {
        return service.getShowDetails(showId, slug)
    }


    override fun getShowFreeEpisode(showId: Int): Single<FreeEpisodeResponse>
    {
        return service.getFreeEpisode(showId)
    }

    override fun getPodcastDetails(podcastId: Int): Single<FreeEpisodeResponse>
    {
        return service.getPodcastDetails(podcastId)
    }

    override fun getEpisodes(showId: Int, seasonId: Int, pageSize: Int, page: Int, orderDescending: Int): Single<EpisodesResponse>
    {
        return service.getEpisodes(showId, seasonId, pageSize, page, orderDescending)
    }


    interface AllShowsEndPoints
    {
        @GET("shows")
        fun getAllShows(): Single<AllShowsResponse>

        // For example, showId 5 and slug "abc" give show/5/seasons?slug=abc.
        @GET("show/{showId}/seasons")
        fun getShowDetails(@Path("showId")
                           showId: Int, @Query("slug")
                           slug: String): Single<ShowDetailsResponse>

        @GET("show/{showId}/free-episode")
        fun getFreeEpisode(@Path("showId") showId: Int): Single<FreeEpisodeResponse>

        // Both podcast details and the free-episode call parse into FreeEpisodeResponse.
        @GET("podcast/{podcastId}/details")
        fun getPodcastDetails(@Path("podcastId") podcastId: Int): Single<FreeEpisodeResponse>

        // Example: showId 5, seasonId 2, pageSize 10, page 3 and orderDescending 1 give
        // show/5/seasons/2/episodes?pageSize=10&page=3&orderDesc=1.
        @GET("show/{showId}/seasons/{seasonId}/episodes")
        fun getEpisodes(@Path("showId") showId: Int, @Path("seasonId") seasonId: Int, @Query("pageSize") pageSize: Int, @Query("page") page: Int, @Query("orderDesc") orderDescending: Int): Single<EpisodesResponse>
    }
}
