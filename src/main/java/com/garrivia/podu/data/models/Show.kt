/*
 * Holds one show as parsed from JSON by Moshi, with each @Json name mapping a server key to a
 * Kotlin property. Because it is Parcelable, a whole Show, including its seasons list, can travel
 * between Android components. The seasons, slug, explore, banner and sort-type fields are mutable,
 * so they can be filled in or changed after parsing. A Show can also be built from a ShowView.
 */
package com.garrivia.podu.data.models

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.parcelize.Parcelize

@Parcelize
data class Show(

    @Json(name = "id")
    val id: Int,

    @Json(name = "created_at")
    val createdAt: String,

    @Json(name = "updated_at")
    val updatedAt: String,

    @Json(name = "title")
    val title: String,

    @Json(name = "description")
    val description: String,

    @Json(name = "subscribers")
    val subscribers: Int,

    @Json(name = "hyperlink")
    val hyperLink: String?,

    @Json(name = "profile_pic_extension")
    val profilePicExtension: String,

    @Json(name = "cover_pic_extension")
    val coverPicExtension: String,

    @Json(name = "featured_mobile_img_url")
    val featuredImageUrl: String,

    @Json(name = "profile_img_url")
    val profileImgUrl: String?,

    @Json(name = "cover_mobile_img_url")
    val coverMobileImgUrl: String?,

    @Json(name = "keywords")
    val keywords: String,

    @Json(name = "seasons")
    var seasons: List<Season>?,

    @Json(name = "slug")
    var slug: String?,

    @Json(name = "explore_podcast")
    var explorePodcastInfo: ExplorePodcastInfo? = null,

    @Json(name = "home_banner")
    var homeBannerInfo: HomeBannerInfo? = null,

    @Json(name = "explore_podcast_url")
    val explorePodcastUrl: String?,

    var podcastsSortType: Int?,

    @Json(name = "podu_plus")
    val poduPlus: Int

) : Parcelable {
    /**
     * Computed on each read from poduPlus: true only when it is exactly 1, so 0 or 2 both give
     * false.
     */
    val isPoduPLus: Boolean
        get() = poduPlus == 1

    companion object {

        /**
         * Copies each ShowView field one to one, except explorePodcastInfo and homeBannerInfo.
         * Those are set to null, so a Show built this way never carries explore or banner data.
         */
        fun fromShowView(show: ShowView) = Show(
            id = show.id,
            createdAt = show.createdAt,
            updatedAt = show.updatedAt,
            title = show.title,
            description = show.description,
            subscribers = show.subscribers,
            hyperLink = show.hyperLink,
            profilePicExtension = show.profilePicExtension,
            coverPicExtension = show.coverPicExtension,
            featuredImageUrl = show.featuredImageUrl,
            profileImgUrl = show.profileImgUrl,
            coverMobileImgUrl = show.coverMobileImgUrl,
            keywords = show.keywords,
            seasons = show.seasons,
            slug = show.slug,
            explorePodcastInfo = null,
            homeBannerInfo = null,
            explorePodcastUrl = show.explorePodcastUrl,
            podcastsSortType = show.podcastsSortType,
            poduPlus = show.poduPlus
        )
    }
}
