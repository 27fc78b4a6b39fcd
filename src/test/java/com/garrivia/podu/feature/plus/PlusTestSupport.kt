package com.garrivia.podu.feature.plus

import android.os.Looper
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.auth.AuthViewModel
import com.garrivia.podu.stubserver.StubServer
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Start-up shared by the Plus and notification tests: the replacement server and a signed-up user. */
object PlusTestSupport {

    fun startServer() {
        System.setProperty("podu.api.base_url", StubServer.start())
    }

    /** Lets the main looper and the app's background requests run until [done] holds. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        repeat((timeoutMs / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Signs a new user up through the app's own sign-up. The server leaves an e-mail sign-up's address
     * unverified and takes a Facebook sign-up's address as verified.
     */
    fun signUp(facebook: Boolean = false): String {
        startServer()
        // The profile cache outlives one test's application, so the previous test's user is dropped first.
        Thread { DataManager.removeCachedUser() }.apply { start(); join() }
        val email = "plus-${UUID.randomUUID()}@example.com"
        val auth = AuthViewModel()
        if (facebook) auth.signUpFBUser(email, "", "Plus Tester", "01231234123", "1990-01-01", "m", "ANDROID", "robolectric", UUID.randomUUID().toString(), "fb-token")
        else auth.signUpUser(email, "secret1", "Plus Tester", "01231234123", "1990-01-01", "m", "ANDROID", "robolectric")
        check(waitFor { auth.success.value == 65793 }) { "sign-up failed: ${auth.error.value}" }
        return email
    }
}
