/*
 * Drives the account screen against the replacement server. A signed-in user's profile is shown,
 * edits are saved field by field, a taken e-mail is refused, the password is left alone when
 * nothing is typed, logout returns to the login chooser, and guests are offered login and sign-up.
 * Each test builds the main screen itself and polls with waitUntil, because the fragment fills in
 * only once asynchronous work reaches the main looper.
 */
package com.garrivia.podu.feature.account

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.auth.AccountTestSupport
import com.garrivia.podu.feature.auth.AccountTestSupport.mainScreen
import com.garrivia.podu.feature.auth.AccountTestSupport.openTab
import com.garrivia.podu.feature.auth.AccountTestSupport.viewOf
import com.garrivia.podu.feature.auth.AccountTestSupport.waitForStart
import com.garrivia.podu.feature.auth.AccountTestSupport.waitUntil
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.more.MoreActionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() = AccountTestSupport.startFresh()

    /**
     * Reads the profile back from the server, so a passing check shows the edit was sent and not
     * just shown.
     */
    private fun serverProfile() = DataManager.getUserProfile().blockingGet().profile

    /** Edits one field the way a person does: pencil, type, tick. */
    private fun edit(account: View, field: Int, button: Int, value: String) {
        account.findViewById<View>(button).performClick()
        // setText replaces the whole content, unlike the appended typing in
        // passwordEditSendsOnlyWhatIsTyped.
        account.findViewById<EditText>(field).setText(value)
        account.findViewById<View>(button).performClick()
    }

    @Test
    fun accountShowsTheProfileAndSavesEditedFields() {
        // This user is registered only so that its e-mail exists on the server for the refused
        // change below. The second call's session is the one left stored.
        val otherEmail = AccountTestSupport.signedInUser()
        val myEmail = AccountTestSupport.signedInUser("secret1")
        val main = mainScreen()
        main.openTab(R.id.navigation_more)
        // Waits for the More tab's user-details row before clicking it; only the next wait is
        // asserted.
        waitUntil { viewOf<MoreActionsFragment>(main)?.findViewById<View>(R.id.userDetailsContainer)?.isShown == true }
        viewOf<MoreActionsFragment>(main)!!.findViewById<View>(R.id.userDetailsContainer).performClick()
        assertTrue(waitUntil { viewOf<AccountFragment>(main)?.findViewById<EditText>(R.id.emailField)?.text?.isNotEmpty() == true })
        val account = viewOf<AccountFragment>(main)!!
        assertEquals(myEmail, account.findViewById<EditText>(R.id.emailField).text.toString())
        assertEquals("01012345678", account.findViewById<EditText>(R.id.phoneField).text.toString())
        assertEquals(main.getString(R.string.text_acc_type_free), account.findViewById<TextView>(R.id.userAccountType).text.toString())

        edit(account, R.id.phoneField, R.id.phoneEditBtn, "01198765432")
        assertTrue(waitUntil { serverProfile().phoneNumber == "01198765432" })
        edit(account, R.id.passwordField, R.id.passwordEditBtn, "newpass1")
        // The password is checked through the copy DataManager stores, not the server profile.
        assertTrue(waitUntil { DataManager.getUserPassword() == "newpass1" })
        // an e-mail that belongs to someone else is refused
        edit(account, R.id.emailField, R.id.emailEditBtn, otherEmail)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_email_exists) })
        // The server still holds the original e-mail, so the refused change saved nothing.
        assertEquals(myEmail, serverProfile().email)
    }

    @Test
    fun passwordEditSendsOnlyWhatIsTyped() {
        AccountTestSupport.signedInUser("secret1")
        val main = mainScreen()
        // Opens the account fragment directly, without going through the More tab as the first
        // test does.
        main.changeFragment(AccountFragment(), true, false)
        assertTrue(waitUntil { viewOf<AccountFragment>(main)?.findViewById<EditText>(R.id.emailField)?.text?.isNotEmpty() == true })
        val account = viewOf<AccountFragment>(main)!!
        // pencil and tick with nothing typed leave the password as it was
        account.findViewById<View>(R.id.passwordEditBtn).performClick()
        account.findViewById<View>(R.id.passwordEditBtn).performClick()
        // The condition never holds, so this always waits the full second, giving any request from
        // the empty edit time to land.
        waitUntil(1000) { false }
        assertEquals("secret1", DataManager.getUserPassword())
        // a keyboard types after what the field holds
        account.findViewById<View>(R.id.passwordEditBtn).performClick()
        // Passing needs the field to be empty after the earlier cycle; otherwise the saved
        // password would carry the leftover text too.
        account.findViewById<EditText>(R.id.passwordField).append("newpass1")
        account.findViewById<View>(R.id.passwordEditBtn).performClick()
        assertTrue(waitUntil { DataManager.getUserPassword() == "newpass1" })
    }

    @Test
    fun logoutFromAccountClearsTheSessionAndReturnsToLogin() {
        AccountTestSupport.signedInUser()
        val main = mainScreen()
        main.changeFragment(AccountFragment(), true, false)
        // the logout icon is wired once the stored profile is shown
        assertTrue(waitUntil { viewOf<AccountFragment>(main)?.findViewById<EditText>(R.id.emailField)?.text?.isNotEmpty() == true })
        viewOf<AccountFragment>(main)!!.findViewById<View>(R.id.ivLogout).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNotNull(waitForStart(ChooseLoginTypeActivity::class.java))
        assertTrue(DataManager.getUserToken().isEmpty())
        assertEquals("", DataManager.getUserEmail())
    }

    @Test
    fun guestAccountOffersLoginAndSignUp() {
        // There is no signedInUser call, so startFresh leaves no token and the screen takes its
        // guest form.
        val main = mainScreen()
        main.changeFragment(AccountFragment(), true, false)
        assertTrue(waitUntil { viewOf<AccountFragment>(main)?.findViewById<View>(R.id.loginBtn)?.isShown == true })
        val account = viewOf<AccountFragment>(main)!!
        assertTrue(account.findViewById<View>(R.id.signupBtn).isShown)
        account.findViewById<View>(R.id.signupBtn).performClick()
        // The sign-up button asks the chooser to open on sign-up through the PARAM extra.
        assertEquals("SIGNUP", waitForStart(ChooseLoginTypeActivity::class.java)!!.getStringExtra("PARAM"))
    }
}
