/*
 * Builds the main screen directly against the test server and checks its bottom navigation for a
 * guest and for a signed-in user, along with the player-related views in a guest's layout. setUp
 * passes the server's address through a system property, which has to happen before any activity
 * is created. open then idles the main looper for half a second so that start-up work queued there
 * can run.
 */
package com.garrivia.podu.feature.navigation

import android.os.Looper
import android.view.View
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.stubserver.StubServer
import com.garrivia.podu.views.AdvertisementView
import com.garrivia.podu.views.podcast_details_view.PodcastDetailsView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationActivityTest {

    @Before
    fun setUp() {
        System.setProperty("podu.api.base_url", StubServer.start())
    }

    private fun open(): NavigationActivity {
        val activity = Robolectric.buildActivity(NavigationActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return activity
    }

    @Test
    fun guestGetsTheFreeNavigationWithThePlayerViews() {
        val activity = open()
        val menu = activity.findViewById<BottomNavigationView>(R.id.navigation).menu
        // A guest gets three tabs and no library item.
        assertEquals(3, menu.size())
        assertNull(menu.findItem(R.id.navigation_library))
        // These views are looked up on the activity itself, so a null result would mean the layout
        // lacks them.
        assertNotNull(activity.findViewById<PodcastDetailsView>(R.id.podcastDetailsScreen))
        assertNotNull(activity.findViewById<AdvertisementView>(R.id.advertisementView))
        assertNotNull(activity.findViewById<View>(R.id.forceUpdateView))
        assertNotNull(activity.findViewById<View>(R.id.podcastPlayerContainer))
    }

    @Test
    fun loggedInUserGetsTheLibraryTab() {
        // The nanosecond suffix gives a different address on each call, so sign-up does not meet
        // an existing account.
        val email = "nav${System.nanoTime()}@example.com"
        val auth = DataManager.signUpUser("nav", email, "secret1", "01000000000", "1990-01-01", "m", "ANDROID", "35").blockingGet()
        // The session is stored before the screen is created, so the new screen shows four tabs,
        // library among them.
        DataManager.saveUserToken(auth.token)
        DataManager.saveUserId(auth.profile.id)
        DataManager.saveUserEmail(email)
        DataManager.saveUserPassword("secret1")
        val menu = open().findViewById<BottomNavigationView>(R.id.navigation).menu
        assertEquals(4, menu.size())
        assertNotNull(menu.findItem(R.id.navigation_library))
    }
}
