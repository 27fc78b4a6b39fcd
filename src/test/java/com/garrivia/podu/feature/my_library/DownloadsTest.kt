/*
 * Covers the library's Downloads tab in three cases: a free user, a paid user whose episode is
 * really downloaded through the download service, and a user who leaves the library before its
 * delayed switch to this tab. openDownloads signs a user in, opens the tab and waits for the Plus
 * status, so the page's gating is settled before any assertion. Downloads are started through the
 * page's view model and checked in three places: the list, the stored download records and the
 * files on disk.
 */
package com.garrivia.podu.feature.my_library

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.SubscriptionDetails
import com.garrivia.podu.feature.auth.AccountTestSupport
import com.garrivia.podu.feature.auth.AccountTestSupport.waitForStart
import com.garrivia.podu.feature.auth.AccountTestSupport.waitUntil
import com.garrivia.podu.feature.auth.libraryPage
import com.garrivia.podu.feature.auth.titles
import com.garrivia.podu.feature.my_library.downloads.DownloadsFragment
import com.garrivia.podu.feature.my_library.downloads.DownloadsViewModel
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.feature.plus.SubscribePlusActivity
import com.garrivia.podu.feature.search.SearchFragment
import com.garrivia.podu.player.audiostreamer.PodcastDownloadService
import com.garrivia.podu.utils.PlusUserUtils
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    @Before
    fun setUp() = AccountTestSupport.startFresh()

    /**
     * The Downloads fragment sits in a child fragment manager of the top-level fragments, so the
     * top-level list alone would not contain it; first() throws if no such page exists.
     */
    private fun downloadsPage(main: NavigationActivity) =
        main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<DownloadsFragment>().first()

    private fun openDownloads(): Pair<NavigationActivity, DownloadsFragment> {
        AccountTestSupport.signedInUser()
        val main = libraryPage(MyLibraryPagesAdapter.DOWNLOADS_POS)
        // the app asks the server for the Plus status on start; the server always answers unpaid
        assertTrue(waitUntil { PlusUserUtils.userPlusStatus.value != null })
        return main to downloadsPage(main)
    }

    /**
     * Fetches the full episode from the server by id, blocking the test thread until it arrives.
     */
    private fun episode(id: Int) = DataManager.getPodcastDetails(id).blockingGet().podcast

    @Test
    fun freeUserSeesThePlusBannerAndADownloadLeadsToSubscribe() {
        val (_, page) = openDownloads()
        // Without Plus the page shows the banner, and the list stays hidden.
        assertTrue(waitUntil { page.requireView().findViewById<View>(R.id.plusBannerContainer).isShown })
        assertFalse(page.requireView().findViewById<View>(R.id.rvPodcasts).isShown)

        // The view model is fetched from the provider scoped to the page, the same one the
        // fragment draws on, so the fragment reacts to the result.
        ViewModelProviders.of(page).get(DownloadsViewModel::class.java).downloadPodcast(episode(101))
        assertNotNull(waitForStart(SubscribePlusActivity::class.java))
        // The subscribe screen opens instead of a download, so no download record is stored; the
        // read is subscribed on the io scheduler so the query does not run on the test's main
        // thread.
        assertTrue(DataManager.getDownloaded().subscribeOn(Schedulers.io()).blockingFirst().isEmpty())
    }

    @Test
    fun paidUserDownloadsAnEpisodeFromTheServerIntoTheListAndRemovesIt() {
        val (_, page) = openDownloads()
        // only a test may grant Plus
        PlusUserUtils.userPlusStatus.value = SubscriptionDetails(1, "", "", 1, "android", "active", "2030-01-01")
        // A lambda, so each call looks the list up again in the page's current view.
        val list = { page.requireView().findViewById<RecyclerView>(R.id.rvPodcasts) }
        assertTrue(waitUntil { list().isShown })

        // Episode 105 is the one whose title, Keyboards, the list is expected to show.
        ViewModelProviders.of(page).get(DownloadsViewModel::class.java).downloadPodcast(episode(105))
        // an online device reports a validated network, which the download manager waits for
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        // Android would start the download service the app asked for
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The app only asks for the service, and Robolectric does not run it, so the test takes
        // the recorded start intent for the download service and runs that service itself with the
        // same intent; first throws if no such request was made.
        val request = generateSequence { app.nextStartedService }.first { it.component?.className == PodcastDownloadService::class.java.name }
        // startCommand passes no flags and start id 1.
        val service = Robolectric.buildService(PodcastDownloadService::class.java, request).create().startCommand(0, 1)
        try {
            // Up to 20 seconds are allowed because the episode is fetched from the server and
            // written out before it is listed.
            assertTrue(waitUntil(20000) { list().titles() == listOf("Keyboards") })
            assertTrue(PlusUserUtils.isPodcastDownloaded("105"))
            // A non-empty size label shows the finished download's size was read.
            assertTrue(list().getChildAt(0).findViewById<TextView>(R.id.tvMbSizeList).text.isNotEmpty())
            // the episode is kept among the app's files, which Android never clears to free space
            val context = RuntimeEnvironment.getApplication()
            assertTrue(context.filesDir.walk().any { it.name.endsWith(".exo") })
            assertTrue(context.cacheDir.walk().none { it.name.endsWith(".exo") })

            // Deleting through the row's icon must empty both the list and the stored download
            // records.
            list().getChildAt(0).findViewById<View>(R.id.ivDeleteList).performClick()
            assertTrue(waitUntil(5000) { list().titles().isEmpty() })
            assertEquals(emptyList<Any>(), DataManager.getDownloaded().subscribeOn(Schedulers.io()).blockingFirst())
        } finally {
            // the download manager lives as long as the process: let its work end here, then let go of this test's service
            runCatching { waitUntil(10000) { PoduApplication.downloadManager.isIdle } }
            service.destroy()
        }
    }

    @Test
    fun leavingTheLibraryBeforeTheDownloadsTabSwitchKeepsTheAppRunning() {
        AccountTestSupport.signedInUser()
        // The library opens on the Likes page, so a switch to Downloads is still pending when it
        // is requested.
        val main = libraryPage(MyLibraryPagesAdapter.LIKES_POS)
        main.supportFragmentManager.fragments.filterIsInstance<MyLibraryFragment>().first().navigateToDownloadsTab()
        // Replacing the screen with search at once removes the library before that switch runs.
        main.changeFragment(SearchFragment(), true, false)
        // the switch falls due a second later, with the library's view gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // Reaching this line means idling past the delay raised nothing, and search is still the
        // shown fragment with a view.
        assertNotNull(main.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().firstOrNull()?.view)
    }
}
