/*
 * Holds a card's message, an Int icon and an optional social link.
 */
package com.garrivia.podu.data.models

data class SocialCardInfo(
    val message: String,
    val icon:Int,
    val socialLink: String?

)
