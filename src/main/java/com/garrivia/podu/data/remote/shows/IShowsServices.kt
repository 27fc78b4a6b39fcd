/*
 * Declares the show calls: all shows, a show's seasons by id and slug, its free episode, a
 * podcast's details, and one page of a season's episodes. orderDescending is passed through as a
 * plain Int.
 */
package com.garrivia.podu.data.remote.shows

import com.garrivia.podu.data.models.AllShowsResponse
import com.garrivia.podu.data.models.EpisodesResponse
import com.garrivia.podu.data.models.FreeEpisodeResponse
import com.garrivia.podu.data.models.ShowDetailsResponse

import io.reactivex.Single

interface IShowsServices {
    fun getAllShows(): Single<AllShowsResponse>
    fun getShowDetails(showId: Int, slug: String): Single<ShowDetailsResponse>
    fun getShowFreeEpisode(showId: Int): Single<FreeEpisodeResponse>
    fun getPodcastDetails(podcastId: Int): Single<FreeEpisodeResponse>
    fun getEpisodes(
        showId: Int,
        seasonId: Int,
        pageSize: Int,
        page: Int,
        orderDescending: Int
    ): Single<EpisodesResponse>
}
