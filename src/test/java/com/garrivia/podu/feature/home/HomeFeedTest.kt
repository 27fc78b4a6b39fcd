/*
 * Checks the home sections list served by the stub server for different users. homeSections waits
 * until the list has items, and sectionTypes reads each row's view type so the order can be
 * compared with SectionType index values. The tests cover the guest order, the subscriptions row
 * first after signing up and subscribing, no ad row under a Plus status, a Plus show opening
 * onboarding for a free user, and the explore row reordering after a clip is marked seen. tearDown
 * resets the shared Plus status so it does not leak into the next test.
 */
package com.garrivia.podu.feature.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.SectionType
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.data.models.SubscriptionDetails
import com.garrivia.podu.feature.explore.ExploreActivity
import com.garrivia.podu.feature.home.section_details.SectionDetailsFragment
import com.garrivia.podu.feature.newplus.PlusOnBoardingActivity
import com.garrivia.podu.feature.search.SearchFragment
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.views.PodcastView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {

    @Before
    fun setUp() = useStubServer()

    @After
    fun tearDown() {
        // userPlusStatus is shared static state. A Plus value left set would drop the ad row in
        // later tests.
        PlusUserUtils.userPlusStatus.value = null
    }

    /**
     * The view types are read from the adapter, not from attached views, so rows scrolled off
     * screen still count.
     */
    private fun sectionTypes(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }

    private fun homeSections(activity: com.garrivia.podu.feature.navigation.NavigationActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.sectionsList)
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        return list
    }

    @Test
    fun guestGetsTheServerSectionsInOrder() {
        val list = homeSections(launchNavigation())
        // recent, explore, ad, most subscribed, most listened, social (no subscriptions row for a guest)
        assertEquals(
            listOf(SectionType.Podcast, SectionType.Explore, SectionType.AdBanner, SectionType.Show, SectionType.Podcast, SectionType.Social)
                .map { it.typeIndex },
            sectionTypes(list)
        )
        // Row 0 already has a view holder here, because it is on screen once homeSections has
        // waited for items.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.sectionLabel).let {
            assertEquals("Recently added", it.text.toString())
        }
    }

    @Test
    fun loggedInUserGetsTheRowOfItsSubscriptionsFirst() {
        signUpAndLogIn()
        // Subscribing to show 1 gives the new user a subscription to list.
        DataManager.toggleSubscribedShow(1).blockingGet()
        val list = homeSections(launchNavigation())
        // Seven rows: the guest's six plus the subscriptions row placed first.
        assertEquals(7, list.adapter!!.itemCount)
        assertEquals(
            "New from your subscriptions",
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.sectionLabel).text.toString()
        )
    }

    @Test
    fun plusUserGetsNoAdRowAndSectionDetailsOfTheTappedRow() {
        // An active subscription status makes the user Plus for this test only, and tearDown
        // clears it.
        PlusUserUtils.userPlusStatus.value = SubscriptionDetails(1, "", "", 1, "android", "active", "")
        val activity = launchNavigation()
        val list = homeSections(activity)
        assertEquals(
            listOf(SectionType.Podcast, SectionType.Explore, SectionType.Show, SectionType.Podcast, SectionType.Social)
                .map { it.typeIndex },
            sectionTypes(list)
        )
        // "Most listened" is row 3 once the ad row is dropped
        (activity.shownFragment<HomeFragment>()!!).openSectionDetails(3, "Most listened")
        waitUntil { activity.shownFragment<SectionDetailsFragment>()?.view != null }
        val rows = activity.findViewById<RecyclerView>(R.id.rvPodcastsInSection)
        assertEquals(10, rows.adapter!!.itemCount)
    }

    @Test
    fun plusShowTappedByFreeUserOpensPlusOnboarding() {
        val activity = launchNavigation()
        val list = homeSections(activity)
        // indexOf finds the first show row. It returns -1 if the server sent none, and the scroll
        // and lookups below would then fail.
        val showsRow = sectionTypes(list).indexOf(SectionType.Show.typeIndex)
        list.scrollToPosition(showsRow)
        waitUntil { list.findViewHolderForAdapterPosition(showsRow) != null }
        val shows = list.findViewHolderForAdapterPosition(showsRow)!!.itemView.findViewById<RecyclerView>(R.id.itemsList)
        // Scrolls the inner list one card at a time, since an off-screen card has no view holder,
        // and stops at the first card whose Plus label is visible. first throws if no card carries
        // the label.
        val plusCard = (0 until shows.adapter!!.itemCount).asSequence().map { i ->
            shows.scrollToPosition(i)
            waitUntil { shows.findViewHolderForAdapterPosition(i) != null }
            shows.findViewHolderForAdapterPosition(i)!!.itemView as PodcastView
        }.first { it.findViewById<TextView>(R.id.plusTextView).visibility == View.VISIBLE }
        plusCard.findViewById<View>(R.id.podcastRoot).performClick()
        // For a free user, the tap starts Plus onboarding rather than opening the show.
        assertEquals(
            PlusOnBoardingActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className
        )
    }

    @Test
    fun exploreRowFollowsASeenClipAfterComingBackToHome() {
        val activity = launchNavigation()
        val list = homeSections(activity)
        // Opening search and popping back takes home away and returns to it, the step this test's
        // reordering depends on.
        activity.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil { activity.shownFragment<SearchFragment>()?.view != null }
        activity.supportFragmentManager.popBackStack()
        waitUntil { activity.shownFragment<HomeFragment>()?.view?.isShown == true }
        // the first cover of the explore row, as its tap reports it
        val firstCover = {
            val row = list.findViewHolderForAdapterPosition(sectionTypes(list).indexOf(SectionType.Explore.typeIndex))!!
                .itemView.findViewById<RecyclerView>(R.id.itemsList)
            row.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val intent = shadowOf(activity).nextStartedActivityForResult.intent
            intent.getParcelableArrayListExtra<Show>(ExploreActivity.LIST_OF_EXPLORE_SHOW_KEY)!!
                .first { it.id == intent.getIntExtra(ExploreActivity.SELECTED_SHOW_ID_KEY, -1) }
        }
        // Row 1 must be bound before firstCover reads view holders. firstCover then finds the
        // explore row by its view type.
        waitUntil { list.findViewHolderForAdapterPosition(1) != null }
        // Each firstCover call taps the cover and consumes one recorded start, so the polling
        // below taps again until a different show leads the row.
        val seen = firstCover()
        // Marks that clip seen directly through PoduApplication, the same record that explore's
        // page checks.
        PoduApplication.addExploredShow(seen.explorePodcastInfo?.id)
        // a seen clip moves to the end of the row
        waitUntil { firstCover().id != seen.id }
    }
}
