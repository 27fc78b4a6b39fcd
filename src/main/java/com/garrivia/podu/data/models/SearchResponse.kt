/*
 * Search reply with an error code plus shows and podcasts lists; both lists default to null when
 * not supplied.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class SearchResponse(
    @Json(name = "error") val error : Int,
    @Json(name = "shows") val shows: List<Show>? = null,
    @Json(name = "podcasts") val podcasts: List<Podcast>? = null
)
