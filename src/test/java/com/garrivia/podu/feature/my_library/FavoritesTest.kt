/*
 * Checks the Likes tab against the server's favourites: the default order, the sort button, the
 * grid display and unliking from a row. Three episodes are liked through the data layer before the
 * page opens. After each button press the test checks both the list's titles and the shared
 * preference the press writes. page and list are lambdas, so every check reads the fragment's
 * current view rather than one captured before the change.
 */
package com.garrivia.podu.feature.my_library

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.feature.auth.AccountTestSupport
import com.garrivia.podu.feature.auth.AccountTestSupport.viewOf
import com.garrivia.podu.feature.auth.AccountTestSupport.waitUntil
import com.garrivia.podu.feature.auth.libraryPage
import com.garrivia.podu.feature.auth.rowWithTitle
import com.garrivia.podu.feature.auth.titles
import com.garrivia.podu.feature.my_library.favorites.FavoritesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    // catalogue episodes 101, 105 and 110, published in that order
    private val oldest = "Phones get smaller again"
    private val middle = "Keyboards"
    private val newest = "Electric scooters"

    @Before
    fun setUp() = AccountTestSupport.startFresh()

    @Test
    fun likesTabFollowsSortAndDisplaySettingsAndUnlikes() {
        AccountTestSupport.signedInUser()
        // Each toggle blocks until the server has recorded the like, so the page loads all three
        // episodes.
        listOf(101, 105, 110).forEach { DataManager.toggleFavoritePodcast(it).blockingGet() }
        val main = libraryPage(MyLibraryPagesAdapter.LIKES_POS)
        val page = { viewOf<FavoritesFragment>(main)!! }
        val list = { page().findViewById<RecyclerView>(R.id.favoritesRecycler) }
        // The default order is newest first, the reverse of publication order.
        assertTrue(waitUntil { list().titles() == listOf(newest, middle, oldest) })

        // One press flips the order to oldest first and stores 0 under the sort preference.
        page().findViewById<View>(R.id.btnSortBy).performClick()
        assertTrue(waitUntil { list().titles() == listOf(oldest, middle, newest) })
        assertEquals(0, SharedPref.getIntegerFromSharedPrefs("FAVS_SORT_BY"))

        // The grid switch keeps the current sort order and stores 19 as the display type.
        page().findViewById<View>(R.id.ivGrid).performClick()
        assertTrue(waitUntil { list().layoutManager is GridLayoutManager && list().titles() == listOf(oldest, middle, newest) })
        assertEquals(19, SharedPref.getIntegerFromSharedPrefs("FAVS_DISPLAY_TYPE"))

        // The row's ivMore icon unlikes the episode, as the server's favourites afterwards show.
        list().rowWithTitle(middle).findViewById<View>(R.id.ivMore).performClick()
        assertTrue(waitUntil { list().titles() == listOf(oldest, newest) })
        assertEquals(listOf(101, 110), DataManager.getFavorites().blockingGet().podcasts.map { it.id })
        // sorting again keeps the unliked episode out
        page().findViewById<View>(R.id.btnSortBy).performClick()
        // Sorting again goes back to newest first, with only the two episodes still liked.
        assertTrue(waitUntil { list().titles() == listOf(newest, oldest) })
    }
}
