/*
 * Holds ad settings that Moshi parses from JSON, with each nullable field bound to a snake_case
 * key. It supplies the ad tag URL, using a string resource when the JSON gives none. It also looks
 * up the ad unit for a given AdPlace.
 */
package com.garrivia.podu.data.models

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.squareup.moshi.Json

data class AdsDetails(
    @Json(name = "companion_url")
    val url: String?,

    @Json(name = "home_list_adunit")
    val homeListAdUnit: String?,

    @Json(name = "home_sections_adunit")
    val homeSectionsAdUnit: String?,

    @Json(name = "podcasts_categories_adunit")
    val podcastsCategoriesAdUnit: String?,

    @Json(name = "continue_listening_adunit")
    val continueListeningAdUnit: String?,

    @Json(name = "podcast_episodes_adunit")
    val podcastEpisodesAdUnit: String?,

    @Json(name = "home_interstitial_adunit")
    val homeInterstitialAdUnit: String?,


    ) {

    /**
     * The resource is used only when companion_url is absent or null; an empty string is returned
     * unchanged.
     */
    fun getAdUrl() = url ?: PoduApplication.app.getString(R.string.ad_tag_url)

    /**
     * The when covers every object of the sealed AdPlace class, so adding a new place requires a
     * new branch here. The result is null when that unit is missing from the JSON.
     */
    fun getAdUnitInPlace(adPlace: AdPlace): String? = when (adPlace) {
        AdPlace.ContinueListeningAdUnit -> continueListeningAdUnit
        AdPlace.HomeInterstitialAdUnit -> homeInterstitialAdUnit
        AdPlace.HomeListAdUnit -> homeListAdUnit
        AdPlace.HomeSectionsAdUnit -> homeSectionsAdUnit
        AdPlace.PodcastEpisodesAdUnit -> podcastEpisodesAdUnit
        AdPlace.PodcastsCategoriesAdUnit -> podcastsCategoriesAdUnit
    }

}
