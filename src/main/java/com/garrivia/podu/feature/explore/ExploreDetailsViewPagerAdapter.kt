/*
 * Gives the explore ViewPager2 one ExploreContentFragment per show, passing each the titles of its
 * neighbours.
 */
package com.garrivia.podu.feature.explore

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.garrivia.podu.data.models.Show

class ExploreDetailsViewPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val exploreShows: List<Show> = listOf()
) : FragmentStateAdapter(fragmentActivity) {

    /**
     * getOrNull yields null past either end: with three shows, position 0 gets index 1's title as
     * next and null as previous.
     */
    private fun hasNextTitle(position: Int) =
        exploreShows.getOrNull(position + 1)?.title

    private fun hasPrevTitle(position: Int) =
        exploreShows.getOrNull(position - 1)?.title

    override fun getItemCount(): Int {
        return exploreShows.size
    }

    override fun createFragment(position: Int): Fragment {
        return ExploreContentFragment.newInstance(exploreShows[position], hasNextTitle(position), hasPrevTitle(position))
    }
}
