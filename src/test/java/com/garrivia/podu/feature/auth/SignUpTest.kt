/*
 * Walks the two-step email sign-up inside AuthActivity. setUp opens the activity on login and taps
 * its sign-up link. stepOne fills name, email and password and continues. stepTwo waits for the
 * second step, picks a gender by spinner position, types a birth date and submits. The tests check
 * four cases: a full sign-up stores the token, email, password and cached profile before home
 * opens; bad step-one input sets per-field errors and stays on step one; a missing gender is
 * refused; and a taken email leaves the user on step two.
 */
package com.garrivia.podu.feature.auth

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.auth.AccountTestSupport.newEmail
import com.garrivia.podu.feature.auth.AccountTestSupport.waitUntil
import com.garrivia.podu.feature.navigation.NavigationActivity
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private lateinit var activity: AuthActivity

    @Before
    fun setUp() {
        AccountTestSupport.startFresh()
        activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // login is shown first; its sign-up link opens step one
        activity.findViewById<View>(R.id.signupBtn).performClick()
        // The result of this wait is not asserted. If step one never appears, the later
        // findViewById lookups return null and the test fails there.
        waitUntil { activity.findViewById<View>(R.id.continueSignupBtn) != null }
    }

    private fun field(id: Int) = activity.findViewById<EditText>(id)

    private fun stepOne(name: String, email: String, password: String) {
        field(R.id.usernameField).setText(name)
        field(R.id.emailField).setText(email)
        field(R.id.passwordField).setText(password)
        activity.findViewById<View>(R.id.continueSignupBtn).performClick()
    }

    private fun stepTwo(gender: Int, dob: String) {
        waitUntil { activity.findViewById<View>(R.id.continueFinalSignupBtn) != null }
        // A gender of 0 skips the spinner and leaves its initial selection, which
        // stepTwoWithoutGenderIsRefused uses to submit with no gender. The false argument turns
        // off animation.
        if (gender > 0) activity.findViewById<Spinner>(R.id.genderSpinner).setSelection(gender, false)
        // The condition is never true, so the helper runs its full 200 ms and the spinner
        // selection is handled before the date is typed and the form is sent.
        waitUntil(200) { false }
        field(R.id.ageField).setText(dob)
        activity.findViewById<View>(R.id.continueFinalSignupBtn).performClick()
    }

    @Test
    fun signUpByEmailStoresTheSessionAndOpensHome() {
        val email = newEmail()
        stepOne("Mona", email, "secret1")
        stepTwo(2, "1995-05-05")
        assertNotNull(AccountTestSupport.waitForStart(NavigationActivity::class.java))
        assertTrue(DataManager.getUserToken().isNotEmpty())
        assertEquals(email, DataManager.getUserEmail())
        assertEquals("secret1", DataManager.getUserPassword())
        // The cached profile is subscribed on the io scheduler and blocked on for its first value,
        // so the profile that sign-up stored is read off the main thread.
        assertEquals(email, DataManager.getCachedUserProfile().subscribeOn(Schedulers.io()).blockingFirst().email)
    }

    @Test
    fun stepOneChecksShowTheirMessages() {
        // Three invalid inputs at once: an empty name, text with no @, and a 3-character password.
        // Each field must show its own error message.
        stepOne("", "not-an-email", "123")
        assertEquals(activity.getString(R.string.error_message_empty_field), field(R.id.usernameField).error)
        assertEquals(activity.getString(R.string.error_message_email), field(R.id.emailField).error)
        assertEquals(activity.getString(R.string.error_message_password), field(R.id.passwordField).error)
        // The step-two button is absent, which shows that validation kept the flow on step one.
        assertNull(activity.findViewById<View>(R.id.continueFinalSignupBtn))
    }

    @Test
    fun stepTwoWithoutGenderIsRefused() {
        stepOne("Mona", newEmail(), "secret1")
        stepTwo(0, "1995-05-05")
        // The toast is read without waiting, so the refusal must already be posted by the time
        // stepTwo's click returns.
        assertEquals(activity.getString(R.string.error_select_gender), ShadowToast.getTextOfLatestToast())
        // An empty token shows that no sign-up request succeeded.
        assertTrue(DataManager.getUserToken().isEmpty())
    }

    @Test
    fun takenEmailShowsError102() {
        val email = AccountTestSupport.signedInUser()
        // This returns the app to a logged-out state while the email stays registered at the
        // server.
        DataManager.saveUserToken("")
        stepOne("Other", email, "secret2")
        stepTwo(1, "1990-01-01")
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_email_exists) })
        // The step-two button is still found, which shows the error kept the user on the final
        // step.
        assertNotNull(activity.findViewById<View>(R.id.continueFinalSignupBtn))
    }
}
