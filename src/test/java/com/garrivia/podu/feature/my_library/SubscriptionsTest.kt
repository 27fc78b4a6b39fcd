/*
 * Checks the library's Subscriptions tab against the server in three steps: the shows subscribed
 * before it opens, an unsubscribe from a row, and a resubscribe made outside the tab.
 * Subscriptions are set through the data layer, which blocks until the server records them. list
 * reads the fragment's current recycler on each call. The last step shows that the open tab
 * follows a change announced through PoduApplication.toggleSub without being reopened.
 */
package com.garrivia.podu.feature.my_library

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.auth.AccountTestSupport
import com.garrivia.podu.feature.auth.AccountTestSupport.viewOf
import com.garrivia.podu.feature.auth.AccountTestSupport.waitUntil
import com.garrivia.podu.feature.auth.libraryPage
import com.garrivia.podu.feature.auth.rowWithTitle
import com.garrivia.podu.feature.auth.titles
import com.garrivia.podu.feature.my_library.subsciption.SubscriptionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {

    @Before
    fun setUp() = AccountTestSupport.startFresh()

    @Test
    fun subscriptionsTabListsShowsAndFollowsUnsubscribeAndResubscribe() {
        AccountTestSupport.signedInUser()
        listOf(1, 3).forEach { DataManager.toggleSubscribedShow(it).blockingGet() }
        val main = libraryPage(MyLibraryPagesAdapter.SUBS_POS)
        val list = { viewOf<SubscriptionsFragment>(main)!!.findViewById<RecyclerView>(R.id.subscriptionsRecycler) }
        // The titles are compared as sets because the test does not fix the order the shows arrive
        // in.
        assertTrue(waitUntil { list().titles().toSet() == setOf("Morning Tech Brief", "Stories at Dusk") })

        // The row's subscription icon unsubscribes, leaving only show 3 both on screen and on the
        // server.
        list().rowWithTitle("Morning Tech Brief").findViewById<View>(R.id.ivSubList).performClick()
        assertTrue(waitUntil { list().titles() == listOf("Stories at Dusk") })
        assertEquals(listOf(3), DataManager.getSubscriptions().blockingGet().shows.map { it.id })

        // subscribing again elsewhere in the app brings the row back
        DataManager.toggleSubscribedShow(1).blockingGet()
        // The server record changes first, then toggleSub announces the change to the app, and the
        // tab is expected to list show 1 again.
        PoduApplication.toggleSub(1)
        assertTrue(waitUntil { list().titles().toSet() == setOf("Morning Tech Brief", "Stories at Dusk") })
    }
}
