package com.garrivia.podu.feature.auth

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.reactivex.schedulers.Schedulers
import org.robolectric.Robolectric
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.stubserver.StubServer
import com.garrivia.podu.utils.PlusUserUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** Test plumbing for the account, auth and library tests: the replacement server, waiting, a fresh user. */
object AccountTestSupport {
    private val counter = AtomicInteger()

    /** Points the app at the replacement server and empties what a previous test left in the process (Room rows, Plus status). */
    fun startFresh() {
        System.setProperty("podu.api.base_url", StubServer.start())
        clearProfile()
        Thread { PoduApplication.appDataBase.clearAllTables() }.apply { start() }.join()
        PlusUserUtils.userPlusStatus.value = null
    }

    /** Runs the main looper (and so the app's Rx main-thread work) until [done] or the time is up. */
    fun waitUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    /** The profile store outlives one test's Application in this process, so it is emptied through DataManager. */
    private fun clearProfile() = Thread { DataManager.removeCachedUser() }.apply { start() }.join()

    /** Waits until the app starts an activity of [cls] and returns that intent (null if none came). */
    fun waitForStart(cls: Class<*>, millis: Long = 5000): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var found: Intent? = null
        waitUntil(millis) {
            while (found == null) {
                val next = app.nextStartedActivity ?: break
                if (next.component?.className == cls.name) found = next
            }
            found != null
        }
        return found
    }

    fun newEmail() = "user${System.nanoTime()}-${counter.incrementAndGet()}@mail.test"

    /** Registers a user on the server and stores its session and profile as a sign-up would. */
    fun signedInUser(password: String = "secret1"): String {
        val email = newEmail()
        val response = DataManager.signUpUser("Tester", email, password, "01012345678", "1990-01-02", "m", "ANDROID", "Robo").blockingGet()
        DataManager.saveUserToken(response.token)
        DataManager.saveUserId(response.profile.id)
        DataManager.saveUserEmail(email)
        DataManager.saveUserPassword(password)
        clearProfile()
        DataManager.insertUserProfile(response.profile).subscribeOn(Schedulers.io()).blockingGet()
        return email
    }

    /** The main screen as the app opens it (the logged-in or guest menu follows the stored token). */
    fun mainScreen(): NavigationActivity = Robolectric.buildActivity(NavigationActivity::class.java).setup().get()

    fun NavigationActivity.openTab(itemId: Int) {
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = itemId
        waitUntil(300) { false }
    }

    /** The view of the shown fragment of type [F] in [activity], or null while there is none. */
    inline fun <reified F : Fragment> viewOf(activity: FragmentActivity): View? =
        activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .lastOrNull { it is F && it.isVisible }?.view
}
