/*
 * Declares paired save and get operations for the user's email, password, Facebook id and token,
 * session token and numeric id.
 */
package com.garrivia.podu.data.local.auth

interface IAuthStorage {

    fun saveUserEmail(email: String)

    fun getUserEmail(): String

    fun saveUserPassword(pass: String)

    fun getUserPassword(): String

    fun saveUserFacebookId(id: String)

    fun getUserFacebookId(): String

    fun saveUserFacebookToken(token: String)

    fun getUserFacebookToken(): String

    fun saveUserToken(token: String)

    fun getUserToken(): String

    fun saveUserId(id: Int)

    fun getUserId(): Int
}
