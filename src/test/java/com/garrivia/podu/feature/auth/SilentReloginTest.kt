/*
 * Checks how a secure call behaves when the saved token is no longer valid. setUp registers an
 * account and then overwrites its token with a stale value, and getFavorites is the secure call
 * each test makes. With the right password the call must succeed under a new token. With a changed
 * password the app must move to the login-type chooser with the invalidate flag false and an empty
 * token. With the session limit full, that flag must be true.
 */
package com.garrivia.podu.feature.auth

import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.auth.AccountTestSupport.waitForStart
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SilentReloginTest {
    private lateinit var email: String

    @Before
    fun setUp() {
        AccountTestSupport.startFresh()
        email = AccountTestSupport.signedInUser("secret1")
        DataManager.saveUserToken("stale-token")
    }

    @Test
    fun unauthorisedSecureCallLogsInAgainAndRetries() {
        assertEquals(0, DataManager.getFavorites().blockingGet().error)
        assertNotEquals("stale-token", DataManager.getUserToken())
    }

    @Test
    fun failedReloginLogsOutToLogin() {
        DataManager.saveUserPassword("changed-elsewhere")
        // runCatching swallows the call's error, since only the navigation that follows is under
        // test.
        runCatching { DataManager.getFavorites().blockingGet() }
        val login = waitForStart(ChooseLoginTypeActivity::class.java)!!
        assertFalse(login.getBooleanExtra("INVALIDATE_TOKEN_ACTION", true))
        assertTrue(DataManager.getUserToken().isEmpty())
    }

    @Test
    fun sessionLimitDuringReloginShowsTheSessionsAlert() {
        repeat(2) { DataManager.loginUser(email, "secret1").blockingGet() }
        runCatching { DataManager.getFavorites().blockingGet() }
        val login = waitForStart(ChooseLoginTypeActivity::class.java)!!
        assertTrue(login.getBooleanExtra("INVALIDATE_TOKEN_ACTION", false))
    }
}
