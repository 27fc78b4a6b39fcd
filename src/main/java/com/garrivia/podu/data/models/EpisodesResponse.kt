/*
 * Envelope pairing an error code with a single Episode page.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class EpisodesResponse(
    @Json(name = "error")
    val error: Int,
    @Json(name = "episodes")
    val episodes: Episode
)
