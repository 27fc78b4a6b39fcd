/*
 * Moshi maps a favorites reply into an error code and a non-null list of podcasts.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class FavoritesResponse(@Json(name = "error") val error: Int, @Json(name = "podcasts") val podcasts: List<Podcast>)
