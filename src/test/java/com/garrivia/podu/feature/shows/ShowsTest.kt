/*
 * These tests open the Shows tab of the navigation activity against the stub server. The first
 * follows a category through to CategoryDetailsFragment. The second leaves for a show and comes
 * back, then posts an error into ShowsViewModel to check the empty state. Each check waits for the
 * RecyclerView rows to be laid out before reading them.
 */
package com.garrivia.podu.feature.shows

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.feature.home.launchNavigation
import com.garrivia.podu.feature.home.shownFragment
import com.garrivia.podu.feature.home.useStubServer
import com.garrivia.podu.feature.home.waitUntil
import com.garrivia.podu.feature.show_details.ShowDetailsFragment
import com.garrivia.podu.feature.shows.categories.ShowsFragment
import com.garrivia.podu.feature.shows.category_details.CategoryDetailsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShowsTest {

    @Before
    fun setUp() = useStubServer()

    @Test
    fun showsTabListsCategoriesAndACategoryListsItsShows() {
        val activity = launchNavigation()
        // Setting selectedItemId switches tabs the way a tap on the bottom bar would.
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_shows
        val categories = activity.shownFragment<ShowsFragment>()!!.requireView().findViewById<RecyclerView>(R.id.categoriesList)
        // The wait is for row 0 to be bound, which means the categories have been laid out; the
        // server gives three.
        waitUntil { categories.findViewHolderForAdapterPosition(0) != null }
        assertEquals(3, categories.adapter!!.itemCount)

        // The first category is Technology, whose nested showsRecycler holds two shows.
        val technology = categories.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Technology", technology.findViewById<TextView>(R.id.sectionTitle).text.toString())
        assertEquals(2, technology.findViewById<RecyclerView>(R.id.showsRecycler).adapter!!.itemCount)

        // The whole title container handles the tap that opens the category's details.
        technology.findViewById<View>(R.id.sectionTitleContainer).performClick()
        waitUntil { activity.shownFragment<CategoryDetailsFragment>()?.view != null }
        val details = activity.shownFragment<CategoryDetailsFragment>()!!.requireView()
        assertEquals("Technology", details.findViewById<TextView>(R.id.tvCategoryTitle).text.toString())
        // its two shows and, for a free user, one ad row
        assertEquals(3, details.findViewById<RecyclerView>(R.id.rvShows).adapter!!.itemCount)
    }

    @Test
    fun aFailedLoadAfterReturningFromAShowShowsTheEmptyState() {
        val activity = launchNavigation()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_shows
        val shows = activity.shownFragment<ShowsFragment>()!!
        waitUntil { shows.requireView().findViewById<RecyclerView>(R.id.categoriesList).findViewHolderForAdapterPosition(0) != null }
        // The test opens a show and pops straight back. Waiting for shows.view makes sure
        // ShowsFragment has a view again before its view model is touched.
        activity.changeFragment(ShowDetailsFragment().apply { arguments = Bundle().apply { putInt("SHOW_ID", 1) } }, true)
        waitUntil { activity.shownFragment<ShowDetailsFragment>()?.view != null }
        activity.supportFragmentManager.popBackStackImmediate()
        waitUntil { shows.view != null }

        // the next load of the list fails
        @Suppress("UNCHECKED_CAST")
        (ViewModelProvider(shows)[ShowsViewModel::class.java].error as MutableLiveData<String>).value = "No connection"
        // The check runs without any wait: setting the value on the main thread reaches the
        // fragment's active observer at once.
        assertEquals(View.VISIBLE, shows.requireView().findViewById<View>(R.id.noItemsGroup).visibility)
    }
}
