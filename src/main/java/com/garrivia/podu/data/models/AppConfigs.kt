/*
 * Ad settings read from JSON; either field is null when omitted.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class AppConfigs(
    @Json(name = "ads_number")
    val adsNumber: Int?,
    @Json(name = "ads")
    val adsDetails: AdsDetails?
)
