/*
 * Search reply pairing an integer error field with a ShowsResponse payload.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class SearchShowsResponse(
    @Json(name = "error") val error : Int,
    val shows: ShowsResponse
)
