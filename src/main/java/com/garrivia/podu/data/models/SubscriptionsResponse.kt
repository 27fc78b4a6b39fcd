/*
 * Reply carrying an integer error code and a non-null list of shows.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class SubscriptionsResponse(
    @Json(name = "error")
    val error: Int,
    @Json(name = "shows")
    val shows: List<Show>,
)
