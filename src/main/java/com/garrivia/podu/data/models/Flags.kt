/*
 * Wraps the reply's notifications flags object, which is declared nullable here.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class Flags(@Json(name = "notifications") val notificationsFlags: NotificationFlags?)
