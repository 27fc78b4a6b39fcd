/*
 * Exercises the Facebook login path from the point where the chooser receives a Facebook user. An
 * unknown user is sent to a prefilled sign-up, finishes it and lands on the main screen. The same
 * user, with the token cleared, then logs straight in. The server's answers come from the
 * replacement server that startFresh sets up.
 */
package com.garrivia.podu.feature.auth

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.FacebookUser
import com.garrivia.podu.feature.auth.AccountTestSupport.waitForStart
import com.garrivia.podu.feature.auth.AccountTestSupport.waitUntil
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.navigation.NavigationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Facebook dialog and Graph call can't run here; the app's own path starts where the callback hands over the user. */
@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest {

    @Before
    fun setUp() = AccountTestSupport.startFresh()

    @Test
    fun unknownFacebookUserSignsUpPrefilledThenLogsIn() {
        val email = AccountTestSupport.newEmail()
        // The id and e-mail are fresh on each run, so the server cannot already know this user.
        val fbUser = FacebookUser("fb-${System.nanoTime()}", "fb-token", "Face Book", email, "")
        Robolectric.buildActivity(ChooseLoginTypeActivity::class.java).setup().get().onFacebookUserSaved(fbUser)

        // 401 from login/facebook: sign-up opens with the Facebook data
        val signUpIntent = waitForStart(AuthActivity::class.java)!!
        val auth = Robolectric.buildActivity(AuthActivity::class.java, signUpIntent).setup().get()
        assertEquals(email, auth.findViewById<EditText>(R.id.emailField).text.toString())
        // The e-mail from Facebook is locked, and no password is asked for.
        assertFalse(auth.findViewById<EditText>(R.id.emailField).isEnabled)
        assertEquals(View.GONE, auth.findViewById<View>(R.id.passwordField).visibility)
        auth.findViewById<View>(R.id.continueSignupBtn).performClick()
        waitUntil { auth.findViewById<View>(R.id.continueFinalSignupBtn) != null }
        // Position 1 picks a gender, and the short wait lets the spinner's selection callback run
        // on the main looper.
        auth.findViewById<Spinner>(R.id.genderSpinner).setSelection(1, false)
        waitUntil(200) { false }
        auth.findViewById<EditText>(R.id.ageField).setText("1992-03-04")
        auth.findViewById<View>(R.id.continueFinalSignupBtn).performClick()
        assertNotNull(waitForStart(NavigationActivity::class.java))
        // Sign-up stored the Facebook id for the session.
        assertEquals(fbUser.id, DataManager.getUserFacebookId())

        // the same Facebook user now logs straight in
        DataManager.saveUserToken("")
        Robolectric.buildActivity(ChooseLoginTypeActivity::class.java).setup().get().onFacebookUserSaved(fbUser)
        assertNotNull(waitForStart(NavigationActivity::class.java))
        assertFalse(DataManager.getUserToken().isEmpty())
    }
}
