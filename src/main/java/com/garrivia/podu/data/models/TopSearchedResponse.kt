/*
 * Search reply whose shows list is nullable and defaults to null, so callers must handle its
 * absence.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class TopSearchedResponse(
    @Json(name = "error")
    val error: Int,
    @Json(name = "shows")
    val shows: List<Show>? = null,
)
