/*
 * Helpers shared by the library tests. One opens the library tab on a new main screen and jumps
 * its pager to a page. The others read rows of any RecyclerView, or find one by its title text,
 * using whichever of three title views the row layout carries.
 */
package com.garrivia.podu.feature.auth

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.garrivia.podu.R
import com.garrivia.podu.feature.auth.AccountTestSupport.mainScreen
import com.garrivia.podu.feature.auth.AccountTestSupport.openTab
import com.garrivia.podu.feature.my_library.MyLibraryFragment
import com.garrivia.podu.feature.navigation.NavigationActivity

/** Opens the library tab at [page] on a fresh main screen. */
fun libraryPage(page: Int): NavigationActivity {
    val main = mainScreen()
    main.openTab(R.id.navigation_library)
    // The pager gets its adapter only once the fragment's view exists, so this wait lets the
    // setCurrentItem call below land on a real page.
    AccountTestSupport.waitUntil { AccountTestSupport.viewOf<MyLibraryFragment>(main)?.findViewById<ViewPager2>(R.id.viewPager)?.adapter != null }
    AccountTestSupport.viewOf<MyLibraryFragment>(main)!!.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(page, false)
    // The condition is never true, so the call waits out its 300 ms limit, which gives the chosen
    // page time to load; the result is ignored.
    AccountTestSupport.waitUntil(300) { false }
    return main
}

/** Titles of the rows a list shows, top to bottom (list or grid rows). */
fun RecyclerView.titles(): List<String> = (0 until childCount).map { getChildAt(it) }.sortedBy { getChildAdapterPosition(it) }.map { row ->
    (row.findViewById<TextView>(R.id.tvTitleList)?.takeIf { it.isShown } ?: row.findViewById<TextView>(R.id.tvTitle)
    ?: row.findViewById<TextView>(R.id.showTitle)).text.toString()
}

/**
 * Returns the first attached row whose title view, among those present, matches exactly. first
 * throws NoSuchElementException when no child row matches, for example when that row is scrolled
 * off and detached.
 */
fun RecyclerView.rowWithTitle(title: String): View = (0 until childCount).map { getChildAt(it) }.first { row ->
    listOfNotNull(row.findViewById<TextView>(R.id.tvTitleList), row.findViewById(R.id.tvTitle), row.findViewById(R.id.showTitle))
        .any { it.text.toString() == title }
}
