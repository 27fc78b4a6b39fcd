/*
 * Server reply for one show's details: an integer error field alongside the parsed Show.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class ShowDetailsResponse(
    @Json(name = "error")
    val error: Int,
    @Json(name = "show")
    val show: Show
)
