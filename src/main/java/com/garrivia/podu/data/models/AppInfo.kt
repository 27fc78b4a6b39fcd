/*
 * Wraps the optional Android update details from the app_update section.
 */
package com.garrivia.podu.data.models

data class AppInfo(
    val android: AndroidInfo?
)
