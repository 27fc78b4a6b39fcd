package com.garrivia.podu.feature.home

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.stubserver.StubServer
import com.garrivia.podu.utils.LangUtils
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** Points the app at the replacement server, with English chosen as at first start. */
fun useStubServer() {
    System.setProperty("podu.api.base_url", StubServer.start())
    LangUtils.switchLanguage(PoduApplication.app, LangUtils.LanguageType.English, false)
}

/** Runs the main looper while the app's network work completes, until [done] holds. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

fun launchNavigation(intent: Intent? = null): NavigationActivity =
    Robolectric.buildActivity(NavigationActivity::class.java, intent).setup().get()

inline fun <reified T : Fragment> NavigationActivity.shownFragment(): T? =
    supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

/** Registers a new user at the server and keeps its token, as a login does. */
fun signUpAndLogIn() {
    val name = "u" + UUID.randomUUID().toString().take(8)
    val auth = DataManager.signUpUser(name, "$name@mail.example", "secret1", "01000000000", "1990-01-01", "m", "ANDROID", "test")
        .blockingGet()
    DataManager.saveUserToken(auth.token)
}
