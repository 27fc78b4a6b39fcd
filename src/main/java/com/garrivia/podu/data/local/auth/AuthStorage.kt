/*
 * Keeps sign-in details under fixed preference keys, with each method forwarding to SharedPref's
 * string or integer helpers. Absent values come back as an empty string or -1.
 */
package com.garrivia.podu.data.local.auth

import com.garrivia.podu.data.local.SharedPref

class AuthStorage : IAuthStorage {

    override fun saveUserEmail(email: String) {
        SharedPref.saveStringToSharedPrefs("PUDO_USER_EMAIL", email)
    }

    override fun getUserEmail(): String {
        return SharedPref.getStringFromSharedPrefs("PUDO_USER_EMAIL")
    }

    override fun saveUserPassword(pass: String) {
        SharedPref.saveStringToSharedPrefs("PUDO_USER_PASS", pass)
    }

    override fun getUserPassword(): String {
        return SharedPref.getStringFromSharedPrefs("PUDO_USER_PASS")
    }

    override fun saveUserFacebookId(id: String) {
        SharedPref.saveStringToSharedPrefs("PUDO_FACE_USER_ID", id)
    }

    override fun getUserFacebookId(): String {
        return SharedPref.getStringFromSharedPrefs("PUDO_FACE_USER_ID")
    }

    override fun saveUserFacebookToken(token: String) {
        SharedPref.saveStringToSharedPrefs("PUDO_FACE_USER_TOKEN", token)
    }

    override fun getUserFacebookToken(): String {
        return SharedPref.getStringFromSharedPrefs("PUDO_FACE_USER_TOKEN")
    }

    /**
     * Uses the same PUDO_USER_TOKEN key that SharedPref.hasUserLoggedIn reads, so saving a
     * non-empty token marks the user as signed in.
     */
    override fun saveUserToken(token: String) {
        SharedPref.saveStringToSharedPrefs("PUDO_USER_TOKEN", token)
    }

    override fun getUserToken(): String {
        return SharedPref.getStringFromSharedPrefs("PUDO_USER_TOKEN")
    }

    override fun saveUserId(id: Int) {
        SharedPref.saveIntegerToSharedPrefs("PUDO_USER_ID", id)
    }

    /**
     * Returns -1 when no id was saved, or after logout has reset it.
     */
    override fun getUserId(): Int {
        return SharedPref.getIntegerFromSharedPrefs("PUDO_USER_ID")
    }
}
