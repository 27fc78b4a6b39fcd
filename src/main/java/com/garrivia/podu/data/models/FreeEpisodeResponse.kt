/*
 * Moshi maps a free-episode reply into an error code and a single, non-null podcast.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class FreeEpisodeResponse(@Json(name = "error") val error: Int, @Json(name = "podcast") val podcast: Podcast)
