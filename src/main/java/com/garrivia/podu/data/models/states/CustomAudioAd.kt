/*
 * Holds one custom audio ad's id, links, title, navigation text and duration.
 */
package com.garrivia.podu.data.models.states

data class CustomAudioAd(

        val id: String,
        val targetUrl: String,
        val imgUrl: String,
        val title: String,
        val navigationText: String,
        val duration: Double

)
