/*
 * Hosts the account screen in a bare activity, gives the signed-up user a paid tpay subscription
 * and checks that confirming cancellation reaches the server. The test waits for the cached
 * profile to show the active status before adding the fragment, because the unsubscribe button's
 * visibility follows that status. The server's error answer is then read from the latest toast.
 */
package com.garrivia.podu.feature.plus

import android.app.AlertDialog
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.data.models.SubscriptionDetails
import com.garrivia.podu.data.models.UserSubscriptionTypes
import com.garrivia.podu.feature.account.AccountFragment
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.plus.PlusTestSupport.signUp
import com.garrivia.podu.feature.plus.PlusTestSupport.waitFor
import com.garrivia.podu.utils.getServerErrorMessage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** J34: the account screen's cancel path, which only a paid status shows (set here by the test). */
@RunWith(RobolectricTestRunner::class)
class CancelPlusTest {

    /** Stands in for the main screen as the account screen's host. */
    class AccountHost : AppCompatActivity(), NavigationDelegate {
        /**
         * All four navigation callbacks do nothing, so the account screen can run without a real
         * main screen behind it.
         */
        override fun openSearchScreen(keyword: String) {}
        override fun openShowDetails(show: Show) {}
        override fun playPodcast(podcast: Podcast, playByDefault: Boolean, isFreeEpisode: Boolean) {}
        override fun changeFragment(fragment: Fragment, addToBackStack: Boolean, withAnimation: Boolean) {}
    }

    @Test
    fun cancellingAnOperatorSubscriptionGoesToTheServer() {
        signUp()
        // The test relies on an active status with the tpay source to make the unsubscribe button
        // appear.
        DataManager.updateUserSubscriptionDetails(
            SubscriptionDetails(1, "2024-01-01", "2024-01-01", 1, "tpay", UserSubscriptionTypes.PLUS_ACTIVE.state, "2030-01-01"))
        assertTrue(waitFor { DataManager.getCachedUserProfile().blockingFirst().subscriptionDetails?.status == "active" })

        val host = Robolectric.buildActivity(AccountHost::class.java).setup().get()
        val account = AccountFragment()
        // commitNow attaches the fragment and builds its view before returning, so requireView
        // works on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, account).commitNow()
        val unsubscribe = account.requireView().findViewById<View>(R.id.unsubscribeBtn)
        // The button's visibility depends on the loaded profile, so the test waits for it to turn
        // visible.
        assertTrue(waitFor { unsubscribe.visibility == View.VISIBLE })

        unsubscribe.performClick()
        // The cancel dialog must be confirmed before any request goes out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // the replacement server knows no paid subscription, so it answers 109
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == 109.getServerErrorMessage() })
    }
}
