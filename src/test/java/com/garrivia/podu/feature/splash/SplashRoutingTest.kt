/*
 * Each test starts SplashActivity in a given state and reads which activity it starts next.
 * routeFromSplash builds the splash screen, moves the main looper's clock on by 500 ms and returns
 * the next started intent. The tests cover a fresh install, a stored language, a stored token and
 * two deep-link forms.
 */
package com.garrivia.podu.feature.splash

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.choose_lang.ChooseLangActivity
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.utils.LangUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {

    private fun routeFromSplash(intent: Intent? = null): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Advancing the clock 500 ms lets routing that the splash screen has posted on the main
        // looper run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun freshInstallGoesToLanguageChoice() {
        // a fresh process has no language cached in memory yet
        LangUtils::class.java.getDeclaredField("currentLangDisplayed").apply { isAccessible = true }.set(LangUtils, null)
        // With no language cached, the splash screen sends the user to language choice.
        assertEquals(ChooseLangActivity::class.java.name, routeFromSplash().component!!.className)
    }

    @Test
    fun storedLanguageWithoutTokenGoesToLoginChoice() {
        // Once a language is stored and there is no token, the next step is the login choice.
        LangUtils.switchLanguage(PoduApplication.app, LangUtils.LanguageType.English, false)
        assertEquals(ChooseLoginTypeActivity::class.java.name, routeFromSplash().component!!.className)
    }

    @Test
    fun storedTokenGoesToMainScreen() {
        // A saved token sends the user straight to the main screen.
        DataManager.saveUserToken("token-1")
        assertEquals(NavigationActivity::class.java.name, routeFromSplash().component!!.className)
    }

    @Test
    fun deepLinkCarriesShowSlugAndEpisode() {
        // In this link the show key comes from the path segment after "podcast" ("12"). The
        // podcast key comes from the play query ("55"), not from the "34" after "episode".
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://podcasts.example/podcast/12/my-show/episode/34?play=55"))
        val next = routeFromSplash(link)
        assertEquals(NavigationActivity::class.java.name, next.component!!.className)
        assertEquals("12", next.getStringExtra("DEEPLINK_SHOW_KEY"))
        assertEquals("55", next.getStringExtra("DEEPLINK_PODCAST_KEY"))
        // The short /p/<slug> form gives no show id, only the slug "my-show".
        val slug = routeFromSplash(Intent(Intent.ACTION_VIEW, Uri.parse("https://podcasts.example/p/my-show")))
        assertEquals("my-show", slug.getStringExtra("DEEPLINK_SHOW_SLUG_KEY"))
    }
}
