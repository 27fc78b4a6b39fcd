/*
 * Answers OkHttp authentication challenges by logging the stored user in again and retrying the
 * failed request with the new bearer token. authenticate calls makeNewToken, which picks
 * email-and-password or Facebook login, blocks on the RxJava call, and on success saves the token,
 * user id and credentials through DataManager. On any failure it sends the app to the login screen
 * and returns null.
 */
package com.garrivia.podu.data.remote

import android.content.Context
import android.os.StrictMode

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.utils.Constants
import com.garrivia.podu.utils.redirectToLogin

import io.reactivex.disposables.CompositeDisposable

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class AuthenticationInterceptor : Authenticator {

    val disposables = CompositeDisposable()

    override fun authenticate(route: Route?, response: Response): Request? {

        // A null token makes authenticate return null, so OkHttp stops retrying and hands the
        // challenge response back to the caller.
        val newToken = makeNewToken()
        return if (newToken != null) response.request().newBuilder().header("Authorization",
                        "Bearer $newToken").build() else null
    }

    private fun makeNewToken(): String? {
        // Permits network access on the calling thread so the blocking login below is not rejected
        // by StrictMode; the looser policy stays in force for that whole thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        val userEmail = DataManager.getUserEmail()
        val userFacebookToken = DataManager.getUserFacebookToken()

        var token: String? = null

        try {

            // An empty stored Facebook token selects email-and-password login; otherwise the
            // stored Facebook id and token are used.
            if (userFacebookToken.isEmpty()) {

                val userPassword = DataManager.getUserPassword()
                val authResponse = DataManager.loginUser(userEmail, userPassword).blockingGet()

                when {
                    authResponse.error == 0 -> {
                        DataManager.saveUserToken(authResponse.token)
                        DataManager.saveUserId(authResponse.profile.id)
                        DataManager.saveUserEmail(userEmail)
                        DataManager.saveUserPassword(userPassword)

                        token = authResponse.token
                    }
                    // Too many sessions redirects with token invalidation, while any other nonzero
                    // error redirects without it; in both cases token stays null.
                    authResponse.error == Constants.ERROR_TOO_MANY_SESSIONS -> redirectToLogin(true)
                    else -> redirectToLogin()
                }
            } else {
                val userFacebookId = DataManager.getUserFacebookId()
                val authResponse = DataManager.loginFBUser(userEmail, userFacebookId, userFacebookToken).blockingGet()

                if (authResponse.error == 0) {
                    DataManager.saveUserToken(authResponse.token)
                    DataManager.saveUserId(authResponse.profile.id)
                    DataManager.saveUserFacebookId(userFacebookId)
                    DataManager.saveUserFacebookToken(userFacebookToken)
                    DataManager.saveUserEmail(userEmail)

                    token = authResponse.token
                } else {
                    redirectToLogin()
                }
            }
        } catch (e: Exception) {
            redirectToLogin()
        }

        return token
    }

    private fun redirectToLogin(withInvalidateToken: Boolean = false) {
        val applicationContext: Context = PoduApplication.app.applicationContext
        applicationContext.redirectToLogin(withInvalidateToken)
    }
}
