/*
 * These are the view items for the home screen, built by HomeResponseSection. AdSection carries no
 * data, and SocialSection defaults to an empty title.
 */
package com.garrivia.podu.data.models

sealed class HomeSection {

  /**
   * A type of [HomeSection] that contains a list of Podcasts
   */
  data class PodcastsSection(
    val title: String,
    val podcasts: List<Podcast>,
    val podcastType: Int
  ) : HomeSection()

  data class ExploreSection(val title: String, val shows: List<Show>) : HomeSection()

  data class ShowSection(val title: String, val shows: List<Show>) : HomeSection()

  object AdSection : HomeSection()

  data class SocialSection(
    val title: String = "",
    val socialCards: List<SocialCardInfo>
  ) : HomeSection()
}
