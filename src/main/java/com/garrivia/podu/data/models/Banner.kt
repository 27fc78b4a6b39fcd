/*
 * Links a Show to a banner slot by show_id and position, with no @Json key overrides.
 */
package com.garrivia.podu.data.models

data class Banner(
    val id: Int, val show_id: Int, val position: Int,
    val show: Show
)
