/*
 * Holds a decoded authentication reply from Moshi, made of an integer error code, the user profile
 * entity and a token string.
 */
package com.garrivia.podu.data.models

import com.garrivia.podu.data.local.db.entities.UserProfileEntity
import com.squareup.moshi.Json

data class AuthResponse(
    @Json(name = "error")
    val error: Int,
    @Json(name = "profile")
    val profile: UserProfileEntity,
    @Json(name = "token")
    val token: String
)
