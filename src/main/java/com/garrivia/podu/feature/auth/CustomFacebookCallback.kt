/*
 * Handles the outcome of a Facebook login. On success it uses the returned access token to request
 * the user's profile from the Graph API, builds a FacebookUser and passes it to the injected
 * SavedFBUserCallback. Cancel and error are only logged. The profile request runs asynchronously,
 * so the callback fires later, when the request completes.
 */
package com.garrivia.podu.feature.auth

import android.os.Bundle

import com.garrivia.podu.data.models.FacebookUser
import com.garrivia.podu.utils.log
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult

class CustomFacebookCallback(private val savedUserCallback: SavedFBUserCallback) :
    FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) {
        getAndSaveUserProfile(result.accessToken)
    }

    override fun onCancel() {
        this.log("TEST")
    }

    override fun onError(error: FacebookException) {
        this.log(error.toString())
    }


    private fun getAndSaveUserProfile(token: AccessToken) {
        // A null JSON object produces no user and no callback. Email is read only when it is
        // present and otherwise left empty, while the other three fields are read without a check.
        val request = GraphRequest.newMeRequest(token) { jsonObj, response ->
            jsonObj?.apply {
                val firstName = getString("first_name")
                val lastName = getString("last_name")
                val email = if (this.has("email")) getString("email") else ""
                val id = getString("id")
                val pictureUrl = "https://graph.facebook.com/$id/picture?type=normal"
                val user = FacebookUser(
                    id,
                    token.token,
                    "$firstName $lastName",
                    email,
                    pictureUrl
                )
                savedUserCallback.onFacebookUserSaved(user)

            }
        }
        // The fields parameter limits the response to the four values read in the request
        // callback.
        val bundle = Bundle().apply { putString("fields", "first_name,last_name,email,id") }
        request.parameters = bundle
        request.executeAsync()
    }

}
