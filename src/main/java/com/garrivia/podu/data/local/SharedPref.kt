/*
 * Wraps the app's default SharedPreferences in typed save and get helpers, and ends a signed-in
 * session. Each getter falls back to a fixed value when its key is absent: an empty string, false,
 * 1F or -1. Saves use commit(), while the logout helpers batch their resets through apply(), which
 * updates memory at once and writes to disk later. logoutAllPlatforms resets keys to those same
 * fallbacks, so later reads look as if nothing had been stored.
 */
package com.garrivia.podu.data.local

import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.utils.PlusUserUtils
import com.facebook.login.LoginManager

object SharedPref {
    fun saveStringToSharedPrefs(key: String, value: String) {
        val sharedPref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app)
        // commit() writes synchronously on the calling thread, so the value is on disk when this
        // returns; its boolean result is not used.
        sharedPref.edit().putString(key, value).commit()
    }

    fun getStringFromSharedPrefs(key: String): String {
        val sharedPref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app)
        // The !! holds because the fallback is non-null; if a non-String value is stored under the
        // same key, getString throws ClassCastException instead.
        return sharedPref.getString(key, "")!!
    }

    fun saveBooleanToSharedPrefs(key: String, value: Boolean) {
        val sharedPref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app)
        sharedPref.edit().putBoolean(key, value).commit()
    }

    fun getBooleanFromSharedPrefs(key: String): Boolean {
        val sharedPref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app)
        return sharedPref.getBoolean(key, false)
    }

    fun saveFloatToSharedPrefs(key: String, value: Float) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app)
        sharedPref.edit().putFloat(key, value).commit()
    }

    fun getFloatFromSharedPrefs(key: String): Float {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app)
        // A missing key reads as 1F, the same value removeCachedData writes for PLAYBACK_KEY.
        return sharedPref.getFloat(key, 1F)
    }

    fun saveIntegerToSharedPrefs(key: String, value: Int) {
        val sharedPref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app)
        sharedPref.edit().putInt(key, value).commit()
    }

    fun getIntegerFromSharedPrefs(key: String): Int {
        val sharedPref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app)
        // -1 stands for "no value"; removeCachedData and removeUserPagePrefs reset their integer
        // keys to -1, so those keys read back as unset.
        return sharedPref.getInt(key, -1)
    }

    fun hasUserLoggedIn(): Boolean {
        val sharedPref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app)
        // Signed in means PUDO_USER_TOKEN holds a non-empty string; logoutWithPodu writes ""
        // there, so this returns false right after logout, even before apply() reaches disk.
        return sharedPref.getString(
            "PUDO_USER_TOKEN",
            ""
        )!!.isNotEmpty()
    }

    private fun logoutWithPodu() {
        val sharedPref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app)
        sharedPref.edit()
            .putString("PUDO_USER_TOKEN", "")
            .apply()
    }

    private fun removeCachedData() {

        val sharedPrefsEdit =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app).edit()
        // Keys are overwritten rather than removed, which the getters treat the same as absent;
        // for example, PUDO_USER_ID becomes -1, matching the integer fallback.
        sharedPrefsEdit.putString("PUDO_USER_EMAIL", "")
            .putString("PUDO_USER_PASS", "")
            .putString("PUDO_FACE_USER_ID", "")
            .putString("PUDO_FACE_USER_TOKEN", "")
            .putString("DOWNLOADED_PODCASTS_IDS_KEY", "")
            .putInt("PUDO_USER_ID", -1)
            .putString("FCM_KEY", "")
            .putString("LATEST_KEY", "")
            .putString("LIST_KEY", "")
            .putFloat("PLAYBACK_KEY", 1f)
            .apply()
    }

    private fun removeUserPagePrefs() {

        val sharedPrefsEdit =
            PreferenceManager.getDefaultSharedPreferences(PoduApplication.app).edit()
        sharedPrefsEdit.putInt(
            "SUBS_DISPLAY_TYPE",
            -1
        ).putInt(
            "DOWNLOAD_DISPLAY_TYPE",
            -1
        ).putInt(
            "FAVS_DISPLAY_TYPE",
            -1
        ).putInt("SUBS_SORT_BY", -1)
            .putInt("FAVS_SORT_BY", -1)
            .putInt(
                "DOWNLOAD_SORT_BY",
                -1
            )
            .putInt(
                "SHOW_DETAILS_SORT_KEY",
                -1
            )
            .apply()
    }

    /**
     * Signs out of LoginManager and clears the token so hasUserLoggedIn turns false. It then
     * resets cached and page keys, posts null to userPlusStatus and wipes the Room tables.
     */
    fun logoutAllPlatforms() {
        LoginManager.getInstance().logOut()
        logoutWithPodu()
        removeCachedData()
        removeUserPagePrefs()
        PlusUserUtils.userPlusStatus.postValue(null)
        // Room rejects clearAllTables on the main thread, so it runs on a new thread; this method
        // returns before the tables are empty.
        Thread {
            PoduApplication.appDataBase.clearAllTables()
        }.start()
    }
}
