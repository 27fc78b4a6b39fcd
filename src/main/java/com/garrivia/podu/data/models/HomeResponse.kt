/*
 * Moshi maps the home screen reply into an error code and several podcast and show lists, all
 * nullable. The banners field comes from the JSON key bannersV2, and the sections field comes from
 * the key list.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json

data class HomeResponse(
    val error: Int,
    val recentlyAdded: List<Podcast>?,
    val mostPopular: List<Podcast>?,
    val featured: List<Podcast>?,
    val topPicks: List<Show>?,
    val trending: List<Podcast>?,
    @Json(name = "bannersV2") val banners: List<Banner>?,
    val explorePodcasts: List<Show>?,
    @Json(name = "list") val listOfSections: List<HomeResponseSection>?
)
