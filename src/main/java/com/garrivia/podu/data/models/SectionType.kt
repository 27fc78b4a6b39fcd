/*
 * Ties each section kind to its type string and an index from 0 to 4.
 */
package com.garrivia.podu.data.models

enum class SectionType(val type: String, val typeIndex: Int) {
    Podcast("small_podcasts", 0),
    Explore("explore_podcasts", 1),
    Social("social_media", 2),
    AdBanner("ad_banner", 3),
    Show("small_shows", 4)
}
