/*
 * Holds one page of podcasts from a paginated reply, where currentPage, lastPage and total
 * describe paging and to may be null.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class Episode(
    @Json(name = "current_page")
    val currentPage: Int,

    @Json(name = "last_page")
    val lastPage: Int,

    @Json(name = "total")
    val total: Int,

    @Json(name = "to")
    val to: Int?,

    @Json(name = "data")
    val data: List<Podcast>
)
