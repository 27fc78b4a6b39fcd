/*
 * Holds one advertisement parsed by Moshi from snake_case JSON keys, and can be passed between
 * Android components as a Parcelable. It also picks the action label that matches the app's
 * current language.
 */
package com.garrivia.podu.data.models

import android.os.Parcelable
import com.garrivia.podu.utils.LangUtils
import com.squareup.moshi.Json
import kotlinx.parcelize.Parcelize

/**
 * The Parcelize plugin generates Parcel writing and reading from the constructor properties, so
 * any property added must itself be parcelable.
 */
@Parcelize
data class Advertisement(
    @Json(name = "id") val id: Int,
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "updated_at") val updatedAt: String,
    @Json(name = "title") val title: String,
    @Json(name = "description") val description: String,
    @Json(name = "target_url") val targetUrl: String?,
    @Json(name = "cover_pic_extension") val coverPicExtension: String?,
    @Json(name = "adv_url") val advUrl: String,
    @Json(name = "img_url") val imgUrl: String,
    @Json(name = "action_title") val navigationText: String?,
    @Json(name = "action_title_ar") val navigationTextAr: String?,
    @Json(name = "adv_extension") val advExtension: String,
    @Json(name = "audio_duration") val audioDuration: String,
    @Json(name = "creator_id") val creatorId: Int,
    @Json(name = "skippable") val skipDuration: Int
): Parcelable {
    fun getCorrectLangActionText(): String?{
        // Returns navigationTextAr only when LangUtils reports Arabic, otherwise navigationText;
        // there is no fallback, so a null Arabic label stays null.
        return if(LangUtils.getCurrentLang() == LangUtils.LanguageType.Arabic) navigationTextAr
        else navigationText
    }
}
