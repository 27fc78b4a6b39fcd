/*
 * Favorite-toggle reply with an error code and the resulting favorite flag.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class ToggleFavoriteResponse(
    @Json(name = "error")
    val error: Int,
    @Json(name = "isFavorite")
    val isFavorite: Boolean,
)
