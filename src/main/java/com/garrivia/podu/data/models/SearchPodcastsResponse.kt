/*
 * Search reply pairing an integer error field with a PodcastsResponse payload.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class SearchPodcastsResponse(
    @Json(name = "error") val error : Int,
    val podcasts: PodcastsResponse
)
