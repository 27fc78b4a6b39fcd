/*
 * Describes a social entry whose displayed title depends on the current language.
 */
package com.garrivia.podu.data.models

import com.garrivia.podu.utils.LangUtils

data class SocialItem(

    val title: String?,
    val titleAr: String?,
    val type:String?,
    val url: String?

) {
    /**
     * Checks LangUtils on every read: English gives title, and any other language gives titleAr.
     */
    val langSupportedTitle:String?
    get () {
        return if(LangUtils.getCurrentLang() == LangUtils.LanguageType.English) title else titleAr
    }
}
