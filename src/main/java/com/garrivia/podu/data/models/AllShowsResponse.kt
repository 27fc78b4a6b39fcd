/*
 * Moshi model carrying an error code and a list of categories.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class AllShowsResponse(
    @Json(name = "error")
    val error: Int,
    @Json(name = "categories")
    val categories: List<Category>
)
