/*
 * Checks how the Plus status is fetched, mapped and used. details builds subscription records that
 * differ only in their status string, so each test varies just that field.
 * PlusUserUtils.userPlusStatus is the shared value the app reads, and the tests set it directly to
 * put the app in a paid or free state. That state is then checked on two consumers: the section
 * adapter's ad row, and the downloads view model's choice between downloading and sending the user
 * to subscribe.
 */
package com.garrivia.podu.feature.plus

import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.SubscriptionDetails
import com.garrivia.podu.data.models.UserSubscriptionTypes
import com.garrivia.podu.feature.home.section_details.PodcastsInSectionRecyclerAdapter
import com.garrivia.podu.feature.my_library.downloads.DownloadsViewModel
import com.garrivia.podu.feature.plus.PlusTestSupport.signUp
import com.garrivia.podu.feature.plus.PlusTestSupport.startServer
import com.garrivia.podu.feature.plus.PlusTestSupport.waitFor
import com.garrivia.podu.utils.PlusUserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlusStatusTest {

    private fun details(status: String) =
        SubscriptionDetails(1, "2024-01-01", "2024-01-01", 1, "tpay", status, "2030-01-01")

    /** J31: the status comes from subscription/info, is cached in the profile, and the server says free. */
    @Test
    fun statusFromServerIsFreeAndCached() {
        signUp()
        // Setting a paid status first means a later free value can only have come from the server
        // request.
        PlusUserUtils.userPlusStatus.value = details(UserSubscriptionTypes.PLUS_ACTIVE.state)

        // The view model is created directly, outside any screen, and the answer arrives later, so
        // the checks below wait for it.
        PlusViewModel().getCurrentUserPlusStatus()

        assertTrue(waitFor { PlusUserUtils.userPlusStatus.value?.status == "free" })
        assertEquals(UserSubscriptionTypes.FREE, PlusUserUtils.userPlusStatus.value!!.userSubscriptionType)
        assertFalse(PlusUserUtils.isPlusUser())
        // The same answer is also written to the cached profile, and that is checked with its own
        // wait.
        assertTrue(waitFor { DataManager.getCachedUserProfile().blockingFirst().subscriptionDetails?.status == "free" })
    }

    @Test
    fun statusStringsMapThroughTheSubscriptionTypes() {
        // A capitalised Active and active_new both map to the active type.
        assertEquals(UserSubscriptionTypes.PLUS_ACTIVE, details("Active").userSubscriptionType)
        assertEquals(UserSubscriptionTypes.PLUS_ACTIVE, details("active_new").userSubscriptionType)
        assertEquals(UserSubscriptionTypes.PLUS_INACTIVE, details("inactive").userSubscriptionType)
        assertEquals(UserSubscriptionTypes.FREE, details("free").userSubscriptionType)
    }

    /** A paid status, set here by the test alone: the ad row is dropped and a download is let through. */
    @Test
    fun paidStatusDropsAdsAndAllowsDownloads() {
        startServer()
        // A single free episode of show 2 is enough to see how the ad row changes the count.
        val episodes = listOf(DataManager.getShowFreeEpisode(2).blockingGet().podcast)

        // With no status the user counts as free, so the adapter adds one ad row and a download
        // sends the user to subscribe.
        PlusUserUtils.userPlusStatus.value = null
        assertEquals(episodes.size + 1, PodcastsInSectionRecyclerAdapter(episodes, PlusUserUtils.isPlusUser()) {}.itemCount)
        val freeDownloads = DownloadsViewModel()
        freeDownloads.downloadPodcast(episodes[0])
        assertTrue(waitFor { freeDownloads.navigateToSubscribeFlow.value == true })

        PlusUserUtils.userPlusStatus.value = details(UserSubscriptionTypes.PLUS_ACTIVE.state)
        assertTrue(PlusUserUtils.isPlusUser())
        assertEquals(episodes.size, PodcastsInSectionRecyclerAdapter(episodes, PlusUserUtils.isPlusUser()) {}.itemCount)
        val paidDownloads = DownloadsViewModel()
        paidDownloads.downloadPodcast(episodes[0])
        // No event is expected here, so the test waits half a second for one that should not come,
        // then checks the value is still unset.
        waitFor(500) { false }
        assertNull(paidDownloads.navigateToSubscribeFlow.value)
    }
}
