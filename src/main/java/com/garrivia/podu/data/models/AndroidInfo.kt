/*
 * Android update details parsed by Moshi: version code plus force and active flags.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class AndroidInfo(
    @Json(name = "version_code")
    val version_code: Int,
    @Json(name = "is_force")
    val isForce: Boolean,
    @Json(name = "is_active")
    val isActive: Boolean
)
