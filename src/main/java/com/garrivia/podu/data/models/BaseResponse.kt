/*
 * Generic reply carrying only an integer error code and a message string.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class BaseResponse(
    @Json(name = "error")
    val error: Int,
    @Json(name = "message")
    val message: String
)
