/*
 * Holds a show's display fields in a separate data class, built from a Show through fromShow,
 * which fills every constructor parameter from the same-named Show property.
 */
package com.garrivia.podu.data.models

/**
 * The last five properties (seasons, slug, podcastsSortType, explorePodcastUrl and poduPlus) are
 * var, so they can be reassigned on an existing instance. All the others are fixed once the
 * instance is built.
 */
data class ShowView (
    val id: Int,
    val createdAt: String,
    val updatedAt: String,
    val title: String,
    val description: String,
    val subscribers: Int,
    val hyperLink: String?,
    val profilePicExtension: String,
    val coverPicExtension: String,
    val featuredImageUrl: String,
    val profileImgUrl: String?,

    val coverMobileImgUrl: String?,
    val keywords: String,
    var seasons: List<Season>?,
    var slug: String?,
    var podcastsSortType: Int?,
    var explorePodcastUrl: String?,

    var poduPlus: Int,

) {
    companion object {
        /**
         * Uses named arguments, so the argument order does not have to match the declaration
         * order. Each Show property's type must fit the matching parameter's nullability, or this
         * will not compile.
         */
        fun fromShow(show:Show) = ShowView(
            id = show.id,
            createdAt = show.createdAt,
            updatedAt = show.updatedAt,
            title = show.title,
            description = show.description,
            subscribers =show.subscribers,
            hyperLink = show.hyperLink,
            profilePicExtension = show.profilePicExtension,
            coverPicExtension = show.coverPicExtension,
            featuredImageUrl = show.featuredImageUrl,
            profileImgUrl = show.profileImgUrl,

            coverMobileImgUrl =  show.coverMobileImgUrl,
            keywords = show.keywords,
            slug = show.slug,
            seasons = show.seasons,
            podcastsSortType = show.podcastsSortType,
            explorePodcastUrl = show.explorePodcastUrl,
            poduPlus = show.poduPlus
        )
    }
}
