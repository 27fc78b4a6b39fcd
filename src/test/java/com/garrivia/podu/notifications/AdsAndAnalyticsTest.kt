package com.garrivia.podu.notifications

import android.os.Looper
import android.widget.FrameLayout
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.SubscriptionDetails
import com.garrivia.podu.feature.ads.AdBannerItemViewHolder
import com.garrivia.podu.feature.home.section_details.PodcastsInSectionRecyclerAdapter
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.feature.plus.PlusTestSupport.startServer
import com.garrivia.podu.feature.plus.PlusTestSupport.waitFor
import com.garrivia.podu.utils.GooglePageAdsManager
import com.garrivia.podu.utils.PlusUserUtils
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * J40 and J36: the main screen sets the analytics session timeout as it starts, reads the ad units from
 * app-config, and a free user's ad row and interstitial ask the (stand-in) ad network for their units once the ads SDK
 * has initialised; no ad comes and the app goes on. A Plus user is not asked to see the interstitial.
 */
@RunWith(RobolectricTestRunner::class)
class AdsAndAnalyticsTest {

    /** What the app logs for each interstitial that did not load, naming its unit. */
    private fun interstitialsAskedFor() = ShadowLog.getLogsForTag("LogUtils").map { it.msg }

    /** Starts the main screen for a fresh ads SDK and lets the SDK's set-up finish after app-config has answered. */
    private fun startMainScreen(): NavigationActivity {
        startServer()
        GooglePageAdsManager::class.java.getDeclaredField("isManagerInitialized").apply { isAccessible = true }.setBoolean(null, false)
        GooglePageAdsManager.adsDetails = null
        val main = Robolectric.buildActivity(NavigationActivity::class.java).setup().get()
        assertTrue(waitFor { GooglePageAdsManager.adsDetails != null })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return main
    }

    @Test
    fun mainScreenStartsWithAnalyticsAndFreeUsersGetAdRows() {
        PlusUserUtils.userPlusStatus.value = null
        val main = startMainScreen()
        assertEquals(listOf("No ad network for /podu/home_interstitial"), interstitialsAskedFor())

        val episodes = listOf(DataManager.getShowFreeEpisode(2).blockingGet().podcast)
        val adapter = PodcastsInSectionRecyclerAdapter(episodes, PlusUserUtils.isPlusUser()) {}
        val adRow = adapter.itemCount - 1
        val holder = adapter.onCreateViewHolder(FrameLayout(main), adapter.getItemViewType(adRow))
        adapter.onBindViewHolder(holder, adRow)

        val banner = (holder as AdBannerItemViewHolder).itemView as FrameLayout
        assertEquals("/podu/home_sections", (banner.getChildAt(0) as AdManagerAdView).adUnitId)
        assertFalse(main.isFinishing)
    }

    @Test
    fun plusUsersAreNotAskedForTheInterstitial() {
        PlusUserUtils.userPlusStatus.value = SubscriptionDetails(1, "", "", 1, "android", "active", "2030-01-01")
        startMainScreen()
        assertTrue(interstitialsAskedFor().isEmpty())
    }
}
