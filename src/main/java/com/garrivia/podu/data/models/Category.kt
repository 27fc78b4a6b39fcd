/*
 * Holds a category with English and Arabic titles plus its shows, and getCorrectLangTitle picks
 * one title for the current app language.
 */
package com.garrivia.podu.data.models

import com.garrivia.podu.utils.LangUtils
import com.squareup.moshi.Json

data class Category(
    @Json(name = "id")
    val id: Int,

    @Json(name = "created_at")
    val createdAt: String,

    @Json(name = "updated_at")
    val updatedAt: String,

    @Json(name = "title")
    val title: String,

    @Json(name = "title_ar")
    val titleAr: String,

    @Json(name = "creator_id")
    val creatorId: Int,

    @Json(name = "shows")
    val shows: List<Show>
) {
    /**
     * Returns titleAr only when the current language is Arabic, and every other language falls
     * back to title.
     */
    fun getCorrectLangTitle() =
        if (LangUtils.getCurrentLang() != LangUtils.LanguageType.Arabic)
            title
        else
            titleAr
}
