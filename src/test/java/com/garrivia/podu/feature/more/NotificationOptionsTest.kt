/*
 * Checks that the notification options screen loads the profile's two notification flags and saves
 * changes to them. openOptions walks from a fresh main screen through the More tab to the options
 * fragment. flags reads the profile back through the data layer after each switch change, so every
 * toggle is confirmed on the stored profile rather than on the switch. Opening the screen a second
 * time proves the switches load the saved values.
 */
package com.garrivia.podu.feature.more

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.auth.AccountTestSupport
import com.garrivia.podu.feature.auth.AccountTestSupport.mainScreen
import com.garrivia.podu.feature.auth.AccountTestSupport.openTab
import com.garrivia.podu.feature.auth.AccountTestSupport.viewOf
import com.garrivia.podu.feature.auth.AccountTestSupport.waitUntil
import com.garrivia.podu.feature.more.notification_options.NotificationOptionsFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationOptionsTest {

    @Before
    fun setUp() = AccountTestSupport.startFresh()

    /**
     * Both waits are needed: the options button appears only once the More fragment's view exists,
     * and the options fragment appears only after the click has run its transaction.
     */
    private fun openOptions(): View {
        val main = mainScreen()
        main.openTab(R.id.navigation_more)
        waitUntil { viewOf<MoreActionsFragment>(main)?.findViewById<View>(R.id.notificationOptionsBtn)?.isShown == true }
        viewOf<MoreActionsFragment>(main)!!.findViewById<View>(R.id.notificationOptionsBtn).findViewById<View>(R.id.moreRoot).performClick()
        waitUntil { viewOf<NotificationOptionsFragment>(main) != null }
        return viewOf<NotificationOptionsFragment>(main)!!
    }

    /**
     * Blocks on a profile request on every poll, so the waits below see the latest stored state;
     * it throws if the profile carries no flags.
     */
    private fun flags() = DataManager.getUserProfile().blockingGet().profile.flags!!.notificationsFlags!!

    @Test
    fun switchesLoadFromTheProfileAndSaveThroughTheServer() {
        AccountTestSupport.signedInUser()
        val options = openOptions()
        val general = options.findViewById<SwitchCompat>(R.id.radioAll)
        val subscribed = options.findViewById<SwitchCompat>(R.id.radioOnlyShows)
        // The switches are filled from the profile asynchronously, so the test waits for both to
        // read checked before changing them.
        assertTrue(waitUntil { general.isChecked && subscribed.isChecked })
        // Setting isChecked fires the switch's change listener the same way a tap would, and that
        // listener is what sends the change on.
        general.isChecked = false
        assertTrue(waitUntil { flags().isGeneral == false })
        subscribed.isChecked = false
        assertTrue(waitUntil { flags().isSubscribed == false })
        // Turning subscribed back on checks the save path in both directions, while general stays
        // off for the reload below.
        subscribed.isChecked = true
        assertTrue(waitUntil { flags().isSubscribed == true })

        // a fresh main screen reads the stored profile back
        val again = openOptions()
        assertTrue(waitUntil { again.findViewById<SwitchCompat>(R.id.radioOnlyShows).isChecked })
        assertFalse(again.findViewById<SwitchCompat>(R.id.radioAll).isChecked)
    }
}
