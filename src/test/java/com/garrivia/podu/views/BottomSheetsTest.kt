/*
 * Shows each bottom sheet in NavigationActivity under the tag "sheet", waits until its view
 * exists, recreates the activity and waits until the fragment manager no longer holds that tag.
 * useStubServer runs before every test, and podcast() fetches episode 504 from it, so sheets that
 * need an episode get real details. The last test sets a GoogleAdBannerView as content before
 * initView and checks that the ad view becomes the banner's first child.
 */
package com.garrivia.podu.views

import android.app.Activity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.AdPlace
import com.garrivia.podu.feature.home.useStubServer
import com.garrivia.podu.feature.home.waitUntil
import com.garrivia.podu.feature.my_library.downloads.DownloadsViewModel
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.views.bottom_sheets.DisplayTypesBottomSheet
import com.garrivia.podu.views.bottom_sheets.EpisodeExtraActionsBottomSheet
import com.garrivia.podu.views.bottom_sheets.PlayerExtraActionsBottomSheet
import com.garrivia.podu.views.bottom_sheets.PodcastDetailsBottomSheet
import com.garrivia.podu.views.bottom_sheets.queue_sheet.PodcastsQueueBottomSheet
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Shared views and the bottom sheets, each shown in the activity the app shows it in. */
@RunWith(RobolectricTestRunner::class)
class BottomSheetsTest {

    @Before
    fun setUp() = useStubServer()

    /** Rotating or restoring the process while [sheet] shows recreates it; it closes, as what it was given is gone. */
    private fun recreateWhileShown(sheet: (NavigationActivity) -> DialogFragment) {
        val controller = Robolectric.buildActivity(NavigationActivity::class.java).setup()
        sheet(controller.get()).show(controller.get().supportFragmentManager, "sheet")
        // The sheet counts as shown only once its view exists; recreating earlier would not test a
        // sheet that is really on screen.
        waitUntil { controller.get().supportFragmentManager.findFragmentByTag("sheet")?.view != null }

        // recreate destroys and rebuilds the activity as a configuration change does; the restored
        // fragment manager must end up without the sheet.
        controller.recreate()
        waitUntil { controller.get().supportFragmentManager.findFragmentByTag("sheet") == null }
    }

    private fun podcast() = DataManager.getPodcastDetails(504).blockingGet().podcast

    @Test
    fun sortingSheetClosesWhenRecreated() = recreateWhileShown { DisplayTypesBottomSheet(1) {} }

    @Test
    fun playerActionsSheetClosesWhenRecreated() = recreateWhileShown { PlayerExtraActionsBottomSheet(podcast(), it) }

    @Test
    fun queueSheetClosesWhenRecreated() = recreateWhileShown { PodcastsQueueBottomSheet(podcast(), it) }

    @Test
    fun episodeActionsSheetClosesWhenRecreated() = recreateWhileShown {
        EpisodeExtraActionsBottomSheet(podcast(), ViewModelProvider(it)[DownloadsViewModel::class.java])
    }

    @Test
    fun podcastDetailsSheetClosesWhenRecreated() = recreateWhileShown {
        PodcastDetailsBottomSheet(podcast(), ViewModelProvider(it)[DownloadsViewModel::class.java])
    }

    @Test
    fun bannerAddedAfterAttachGoesInsideTheBanner() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = GoogleAdBannerView(activity)
        activity.setContentView(banner)
        // initView runs after the banner is already attached to the window, so the ad view must
        // still go inside the banner.
        banner.initView(adPlace = AdPlace.HomeListAdUnit)

        assertTrue(banner.getChildAt(0) is AdManagerAdView)
    }
}
