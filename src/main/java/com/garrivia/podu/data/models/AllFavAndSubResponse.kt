/*
 * Moshi model holding favorite podcast IDs and subscribed show IDs, alongside an error code.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

class AllFavAndSubResponse(
    @Json(name = "error")
    val error: Int,
    @Json(name = "favoritePodcastsIds")
    val favoritePodcastsIds: MutableList<Int>,
    @Json(name = "subscribedShowsIds")
    val subscribedShowsIds: MutableList<Int>
)
