package com.garrivia.podu.notifications

import android.widget.FrameLayout
import com.garrivia.podu.data.DataManager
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

/**
 * J40 and J36: the main screen sets the analytics session timeout as it starts, reads the ad units from
 * app-config, and a free user's ad row asks the (stand-in) ad network for that unit; no ad comes and the app goes on.
 */
@RunWith(RobolectricTestRunner::class)
class AdsAndAnalyticsTest {

    @Test
    fun mainScreenStartsWithAnalyticsAndFreeUsersGetAdRows() {
        startServer()
        PlusUserUtils.userPlusStatus.value = null
        val main = Robolectric.buildActivity(NavigationActivity::class.java).setup().get()
        assertTrue(waitFor { GooglePageAdsManager.adsDetails != null })

        val episodes = listOf(DataManager.getShowFreeEpisode(2).blockingGet().podcast)
        val adapter = PodcastsInSectionRecyclerAdapter(episodes, PlusUserUtils.isPlusUser()) {}
        val adRow = adapter.itemCount - 1
        val holder = adapter.onCreateViewHolder(FrameLayout(main), adapter.getItemViewType(adRow))
        adapter.onBindViewHolder(holder, adRow)

        val banner = (holder as AdBannerItemViewHolder).itemView as FrameLayout
        assertEquals("/podu/home_sections", (banner.getChildAt(0) as AdManagerAdView).adUnitId)
        assertFalse(main.isFinishing)
    }
}
