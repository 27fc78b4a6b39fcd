/*
 * Parcelable season record mapped from JSON keys, with string timestamps, a position, a mutable
 * optional podcast list and two title variants.
 */
package com.garrivia.podu.data.models

import android.os.Parcelable
import com.garrivia.podu.utils.LangUtils
import com.squareup.moshi.Json
import kotlinx.parcelize.Parcelize

@Parcelize
data class Season(
    @Json(name = "id") val id: Int,
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "updated_at") val updatedAt: String,
    @Json(name = "title") val title: String?,
    @Json(name = "title_ar") val titleAr: String?,
    @Json(name = "position") val position: Int,
    @Json(name = "podcasts") var podcasts: List<Podcast>?
): Parcelable {
    fun getCorrectLangTitle() : String? {
        // Every language except Arabic returns title; only Arabic returns titleAr, and either may
        // be null.
        return if (LangUtils.getCurrentLang() != LangUtils.LanguageType.Arabic)
            title else titleAr
    }
}
