/*
 * Keeps the chosen app language in shared preferences and in a cached field, and turns it into a
 * Locale applied to a Context. switchLanguage stores the choice, refreshes the cache, can restart
 * NavigationActivity in a cleared task, and then returns a context for the new locale.
 * getCurrentLang reads preferences only while the cache is empty, so later reads come from memory.
 */
package com.garrivia.podu.utils

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.feature.navigation.NavigationActivity
import java.util.Locale

object LangUtils {


    /**
     * Cache filled by updateCurrentLang; null until the first read or switch.
     */
    private var currentLangDisplayed: LanguageType? = null
    private const val LANG_KEY = "lang_key"

    enum class LanguageType(val lang:String="en") {
        English("en"),
        Arabic("ar"),
        None("")
    }

    fun getCurrentLang(): LanguageType {
        return if (currentLangDisplayed != null)
            currentLangDisplayed!!
        else {
            val langStr = SharedPref.getStringFromSharedPrefs(LANG_KEY)
            updateCurrentLang(langStr)
        }
    }

    private fun updateCurrentLang(langStr: String): LanguageType {
        // Preferences hold the enum name such as "Arabic", not the lang code; an empty string maps
        // to None, and a name that matches no constant makes valueOf throw.
        val lang = if (langStr.isNotEmpty())
            LanguageType.valueOf(langStr)
        else LanguageType.None
        currentLangDisplayed = lang

        return lang
    }


   fun switchLanguage(
        baseContext: Context,
        languageType: LanguageType,
        clearHistory: Boolean = true
    ): Context {
        SharedPref.saveStringToSharedPrefs(LANG_KEY, languageType.name)
        updateCurrentLang(languageType.name)
        if (clearHistory) {
            val startActivity = Intent(baseContext, NavigationActivity::class.java)
            startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            PoduApplication.app.startActivity(startActivity)
        }
        return setAppCurrentLocal(baseContext)
    }


    fun setAppCurrentLocal(baseContext: Context): Context {
        val newLang: Locale
        val lang = getCurrentLang()
        newLang =
            when (lang) {
                LanguageType.Arabic -> Locale("ar")
                LanguageType.English -> Locale("en")
                LanguageType.None -> Locale("en")
            }

        // Android N and later expose a locale list, whose first entry is the primary locale.
        val appLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            baseContext.resources.configuration.locales[0]
        } else {
            baseContext.resources.configuration.locale
        }
        //Check if the current language is the last language that is been set
        if (appLocale.language != newLang.language) {
            return setLanguageForApp(baseContext, newLang)
        }
        return baseContext
    }


    private fun setLanguageForApp(context: Context, locale: Locale): Context {
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        val currentContext: Context
        // From N onward the new configuration goes into a fresh context that only the returned
        // value carries; before N the existing resources are updated in place and the same context
        // is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            currentContext = context.createConfigurationContext(config)
        } else {
            currentContext = context
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
        return currentContext
    }
}
