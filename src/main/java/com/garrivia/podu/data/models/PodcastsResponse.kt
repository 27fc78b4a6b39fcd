/*
 * Wraps one page of episodes from Moshi; the episode list may be null.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class PodcastsResponse(
    @Json(name = "current_page") val currentPage: Int,
    val total: Int,
    val to: Int,
    val data: List<Podcast>?,
)
