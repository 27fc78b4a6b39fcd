/*
 * Turns one home-feed section, parsed by Moshi, into a HomeSection view item chosen by its type
 * string. getHomeSectionViewItem picks the branch. The title is taken from title or titleAr based
 * on the current language. Social items become cards with an icon chosen by platform name.
 */
package com.garrivia.podu.data.models

import com.garrivia.podu.R
import com.garrivia.podu.utils.LangUtils
import com.garrivia.podu.utils.orderExploredShows
import com.squareup.moshi.Json

data class HomeResponseSection(
  val title: String?,
  val titleAr: String?,
  val type: String?,
  val podcasts: List<Podcast>?,
  val shows: List<Show>?,
  @Json(name = "items") val socialItems: List<SocialItem>?,
  val order: Int?
) {
  fun getHomeSectionViewItem(): HomeSection {
    return when {
      type == SectionType.Podcast.type -> {
        val langSupportedTitle = getLangSupportedTitle() ?: ""
        val mutablePodcastsList = podcasts?.toMutableList() ?: mutableListOf<Podcast>()
        // A missing order becomes 0 and is passed on as the section's podcastType.
        HomeSection.PodcastsSection(langSupportedTitle, mutablePodcastsList, order ?: 0)
      }
      type == SectionType.Explore.type -> {
        val langSupportedTitle = getLangSupportedTitle() ?: ""
        // The Explore and Show branches build their lists the same way and differ only in which
        // section class they return.
        val showsList = if (shows == null) mutableListOf() else shows.orderExploredShows()
        HomeSection.ExploreSection(langSupportedTitle, showsList)
      }
      type == SectionType.Show.type -> {
        val langSupportedTitle = getLangSupportedTitle() ?: ""
        val showsList = if (shows == null) mutableListOf() else shows.orderExploredShows()
        HomeSection.ShowSection(langSupportedTitle, showsList)
      }
      type == SectionType.Social.type -> {
        val homeSocialCards = getHomeSocialCards()
        HomeSection.SocialSection(socialCards = homeSocialCards)
      }
      type == SectionType.AdBanner.type -> HomeSection.AdSection
      else -> {
        val homeSocialCards: MutableList<SocialCardInfo> = mutableListOf()
        HomeSection.SocialSection(socialCards = homeSocialCards)
      }
    }
  }

  private fun getHomeSocialCards(): List<SocialCardInfo> {
    return socialItems?.map {
      SocialCardInfo(it.langSupportedTitle ?: "", getDrawableIcon(it.type), it.url)
    } ?: mutableListOf()
  }

  private fun getLangSupportedTitle(): String? {
    // Any language other than English gets titleAr, so a null titleAr gives an empty title even
    // when title is set.
    return if (LangUtils.getCurrentLang() == LangUtils.LanguageType.English) title else titleAr
  }

  private fun getDrawableIcon(type: String?): Int {
    // An unrecognised or null platform name gets the grey fallback logo.
    return when (type) {
      "facebook" -> R.drawable.ic_facebook_logo
      "instagram" -> R.drawable.ic_insta_logo
      "twitter" -> R.drawable.ic_twitter_logo
      else -> R.drawable.ic_stat_logo512_grey
    }
  }
}
