/*
 * Config response whose app_update and configs sections may both be absent.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class AppConfigInfoResponse(
    val error: Int,
    @Json(name = "app_update")
    val appInfo: AppInfo?,
    val configs: AppConfigs?
)
