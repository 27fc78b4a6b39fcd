/*
 * Drives the forgotten-password screen under Robolectric: each test starts from a fresh account
 * state, builds the activity through its full lifecycle, types an email and taps submit, then
 * polls for the feedback. A registered address must end in a showing dialog, and an unknown one in
 * a toast carrying the email-not-found message.
 */
package com.garrivia.podu.feature.auth

import android.view.View
import android.widget.EditText
import com.garrivia.podu.R
import com.garrivia.podu.feature.auth.AccountTestSupport.waitUntil
import com.garrivia.podu.feature.auth.forget_pass.ForgetPassActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForgetPassTest {
    private lateinit var activity: ForgetPassActivity

    @Before
    fun setUp() {
        AccountTestSupport.startFresh()
        activity = Robolectric.buildActivity(ForgetPassActivity::class.java).setup().get()
    }

    private fun submit(email: String) {
        activity.findViewById<EditText>(R.id.emailField).setText(email)
        activity.findViewById<View>(R.id.submitBtn).performClick()
    }

    @Test
    fun knownEmailShowsCheckYourMailDialog() {
        submit(AccountTestSupport.signedInUser())
        // The check is polled through waitUntil, and its boolean is asserted, because the reply
        // arrives after performClick has already returned.
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
    }

    @Test
    fun unknownEmailShowsError105() {
        submit(AccountTestSupport.newEmail())
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_forget_pass_email_not_found) })
    }
}
