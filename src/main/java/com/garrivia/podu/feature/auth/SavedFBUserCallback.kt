/*
 * Receives the FacebookUser built after a successful Facebook login.
 */
package com.garrivia.podu.feature.auth

import com.garrivia.podu.data.models.FacebookUser

interface SavedFBUserCallback {
    fun onFacebookUserSaved(user: FacebookUser)
}
