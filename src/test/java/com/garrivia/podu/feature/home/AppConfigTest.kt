/*
 * Checks what the app config from the stub server does once the main screen launches. setUp clears
 * the ads details, so a later non-null value shows the config was fetched. The first test reads
 * the home-list ad unit and sees the update banner hidden. The second calls setViewInfo directly
 * with versions built from the installed versionCode: an equal version stays hidden, and one
 * higher is shown. The close button then runs the callback when the update is forced, or hides the
 * view when it is not.
 */
package com.garrivia.podu.feature.home

import android.view.View
import com.garrivia.podu.R
import com.garrivia.podu.data.models.AdPlace
import com.garrivia.podu.data.models.AndroidInfo
import com.garrivia.podu.utils.GooglePageAdsManager
import com.garrivia.podu.views.ForceUpdateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {

    @Before
    fun setUp() {
        useStubServer()
        GooglePageAdsManager.adsDetails = null
    }

    @Test
    fun appConfigSetsTheAdUnitsAndLeavesAnInactiveUpdateHidden() {
        val activity = launchNavigation()
        waitUntil { GooglePageAdsManager.adsDetails != null }
        assertEquals("/podu/home_list", GooglePageAdsManager.adsDetails!!.getAdUnitInPlace(AdPlace.HomeListAdUnit))
        assertEquals(View.GONE, activity.findViewById<ForceUpdateView>(R.id.forceUpdateView).visibility)
    }

    @Test
    fun forceUpdateShowsOnlyForANewerVersionAndForcedCloseRunsTheAction() {
        val activity = launchNavigation()
        val view = activity.findViewById<ForceUpdateView>(R.id.forceUpdateView)
        // longVersionCode is narrowed to Int for AndroidInfo. For example, an installed 5 gives 5,
        // which stays hidden, and 6, which is shown.
        val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode.toInt()

        view.setViewInfo(AndroidInfo(installed, isForce = true, isActive = true)) {}
        assertEquals(View.GONE, view.visibility)

        var closed = false
        view.setViewInfo(AndroidInfo(installed + 1, isForce = true, isActive = true)) { closed = true }
        assertEquals(View.VISIBLE, view.visibility)
        view.findViewById<View>(R.id.closePoduBtn).performClick()
        assertTrue(closed)

        // Not forced, so close must hide the banner instead of running the action.
        view.setViewInfo(AndroidInfo(installed + 1, isForce = false, isActive = true)) {}
        view.findViewById<View>(R.id.closePoduBtn).performClick()
        assertEquals(View.GONE, view.visibility)
    }
}
