/*
 * Wraps an avatar list reply, and because avatars is nullable, callers must handle a missing list.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class AvatarsResponse(
    @Json(name = "error")
    val error: Int,
    @Json(name = "avatars")
    val avatars: List<Avatar>?
)
