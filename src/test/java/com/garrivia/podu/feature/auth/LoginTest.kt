/*
 * Exercises email login on AuthActivity. setUp registers an account with a known password and then
 * clears the stored token, so each test starts logged out while a real account exists on the
 * server. logIn fills both fields on a freshly built activity and taps continue. Each test then
 * waits for one outcome: a started NavigationActivity with a stored token, a not-found toast with
 * no token, or the session-limit alert whose positive button leads on to home.
 */
package com.garrivia.podu.feature.auth

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.auth.AccountTestSupport.waitForStart
import com.garrivia.podu.feature.auth.AccountTestSupport.waitUntil
import com.garrivia.podu.feature.navigation.NavigationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var email: String

    @Before
    fun setUp() {
        AccountTestSupport.startFresh()
        email = AccountTestSupport.signedInUser("secret1")
        // Clearing the saved token means that any token found after a test was written by that
        // test's own login.
        DataManager.saveUserToken("")
    }

    private fun logIn(password: String): AuthActivity {
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.emailField).setText(email)
        activity.findViewById<EditText>(R.id.passwordField).setText(password)
        activity.findViewById<View>(R.id.continueLoginBtn).performClick()
        return activity
    }

    @Test
    fun loginByEmailOpensHome() {
        logIn("secret1")
        assertNotNull(waitForStart(NavigationActivity::class.java))
        assertTrue(DataManager.getUserToken().isNotEmpty())
    }

    @Test
    fun badCredentialsShowNotFound() {
        val activity = logIn("wrong-pass")
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_email_pass_not_found) })
        // A rejected login must store nothing, so the token cleared in setUp stays empty.
        assertTrue(DataManager.getUserToken().isEmpty())
    }

    @Test
    fun sessionLimitAsksToEndOtherSessionsThenLogsIn() {
        // the server allows three live sessions; the sign-up holds one
        repeat(2) { DataManager.loginUser(email, "secret1").blockingGet() }
        val activity = logIn("secret1")
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Matching the message ties this alert to the session limit before its positive button is
        // pressed.
        assertEquals(activity.getString(R.string.str_max_number_sessions_desc), org.robolectric.Shadows.shadowOf(alert).message)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the positive click the login goes through, so home starts and a token is saved.
        assertNotNull(waitForStart(NavigationActivity::class.java))
        assertTrue(DataManager.getUserToken().isNotEmpty())
    }
}
