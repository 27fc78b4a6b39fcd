/*
 * Supplies the four library pages to a ViewPager2 and creates a fresh fragment for a position when
 * the pager asks for it. The position constants in the companion are shared with the tab titles
 * and the downloads jump in the hosting fragment.
 */
package com.garrivia.podu.feature.my_library

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.garrivia.podu.feature.my_library.continue_listening.ContinueListeningFragment
import com.garrivia.podu.feature.my_library.downloads.DownloadsFragment
import com.garrivia.podu.feature.my_library.favorites.FavoritesFragment
import com.garrivia.podu.feature.my_library.subsciption.SubscriptionsFragment

class MyLibraryPagesAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {


    /**
     * Positions 0 to 3 map to continue listening, downloads, likes and subscriptions; any other
     * position throws IllegalStateException.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            CONTINUE_LISTENING_POS -> {
                ContinueListeningFragment()
            }
            DOWNLOADS_POS -> {
               DownloadsFragment()
            }
            LIKES_POS -> {
                FavoritesFragment()
            }
            SUBS_POS -> {
                SubscriptionsFragment()
            }
            else -> {
                throw IllegalStateException("Invalid adapter position")
            }
        }
    }

    override fun getItemCount(): Int = LIBRARY_SCREENS_NUMBER

    companion object {
        /**
         * Page count; it must match the positions handled in createFragment and the titles in the
         * tab setup.
         */
        const val LIBRARY_SCREENS_NUMBER: Int = 4
        const val TRANSACTION_SCREEN_OFFSCREEN_LIMIT: Int = 2
        const val CONTINUE_LISTENING_POS: Int = 0
        const val DOWNLOADS_POS: Int = 1
        const val LIKES_POS: Int = 2
        const val SUBS_POS: Int = 3
    }
}
