/*
 * Holds mutable, nullable notification switches that Moshi maps from the JSON keys subscribed and
 * general.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class NotificationFlags(
  @Json(name = "subscribed")
  var isSubscribed: Boolean?,
  @Json(name = "general")
  var isGeneral: Boolean?
)
