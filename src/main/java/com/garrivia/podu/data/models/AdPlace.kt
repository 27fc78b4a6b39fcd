/*
 * Fixed set of screen positions that can show an ad; AdsDetails maps each one to its ad unit
 * string.
 */
package com.garrivia.podu.data.models

sealed class AdPlace {
    object HomeListAdUnit : AdPlace()
    object HomeSectionsAdUnit : AdPlace()

    object PodcastsCategoriesAdUnit : AdPlace()
    object ContinueListeningAdUnit : AdPlace()
    object PodcastEpisodesAdUnit : AdPlace()
    object HomeInterstitialAdUnit : AdPlace()
}
