/*
 * One Moshi-parsed page of shows; current_page maps to currentPage, and data may be null.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class ShowsResponse (
    @Json(name = "current_page") val currentPage: Int,
    val total: Int,
    val to: Int,
    val data: List<Show>?
)
