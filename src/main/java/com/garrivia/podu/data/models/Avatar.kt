/*
 * Moshi fills this avatar from snake_case JSON keys such as avatar_url, while isSelected has no
 * @Json name and defaults to false so it can be toggled locally.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class Avatar(
    @Json(name = "id")
    val id: Int,

    @Json(name = "name")
    val name: String,

    @Json(name = "avatar_url")
    val avatar_url: String,

    @Json(name = "created_at")
    val createdAt: String,

    @Json(name = "updated_at")
    val updatedAt: String,
    var isSelected: Boolean = false

)
