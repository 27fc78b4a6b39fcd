/*
 * Shows the home screen, a pager of show banners above a vertical list of sections, and routes
 * every tap to another screen through the NavigationDelegate of the host activity. The view is
 * inflated once and kept, and the observers, listeners, data load and deeplink check run only on
 * the first onViewCreated. HomeViewModel's homeResponse drives the rendering, and the favorites
 * and subscriptions view models turn taps into navigation or playback events. Results from plus
 * onboarding come back through podcastPlusActivityLauncher and either play a podcast or open a
 * show. Application-wide LiveData refreshes banner subscription state and the explored section
 * without rebuilding the screen.
 */
package com.garrivia.podu.feature.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.HomeResponse
import com.garrivia.podu.data.models.HomeSection
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.SectionType
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.data.models.SocialCardInfo
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.explore.ExploreActivity
import com.garrivia.podu.feature.home.adapters.ExplorePodcastActionsDelegate
import com.garrivia.podu.feature.home.adapters.HomeSectionsRecyclerAdapter
import com.garrivia.podu.feature.home.adapters.SectionDetailsActionsDelegate
import com.garrivia.podu.feature.home.adapters.SocialCardActionsDelegate
import com.garrivia.podu.feature.home.section_details.SectionDetailsFragment
import com.garrivia.podu.feature.my_library.favorites.FavoritesViewModel
import com.garrivia.podu.feature.my_library.subsciption.SubscriptionsViewModel
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.newplus.PlusOnBoardingActivity
import com.garrivia.podu.feature.plus.PlusViewModel
import com.garrivia.podu.feature.podcast_details.PodcastDetailsFragment
import com.garrivia.podu.feature.search.SearchFragment
import com.garrivia.podu.feature.show_details.ShowDetailsFragment
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.utils.getRemainingOfPodcasts
import com.garrivia.podu.utils.lifecycleActivity
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.openWebPage
import com.garrivia.podu.utils.orderExploredShows
import com.garrivia.podu.utils.visible
import com.garrivia.podu.views.bottom_sheets.PodcastDetailsBottomSheet
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : Fragment(), SocialCardActionsDelegate, SectionDetailsActionsDelegate {

    // Assigned in onAttach by casting the host context, so any use before attach throws
    // UninitializedPropertyAccessException.
    private lateinit var navigationDelegate: NavigationDelegate
    private val homeViewModel: HomeViewModel by lazy { ViewModelProviders.of(this).get(HomeViewModel::class.java) }
    private val subsViewModel: SubscriptionsViewModel by lazy { ViewModelProviders.of(this).get(SubscriptionsViewModel::class.java) }
    private val favViewModel: FavoritesViewModel by lazy { ViewModelProviders.of(this).get(FavoritesViewModel::class.java) }
    // Scoped to the activity rather than this fragment, so other fragments of the same activity
    // share one instance.
    private val plusViewModel: PlusViewModel by lazy { ViewModelProviders.of(requireActivity()).get(PlusViewModel::class.java) }
    // Kept across view destruction so that returning from the back stack reuses the same view and
    // its state.
    private var mainView: View? = null
    // Guards the one-time setup in onViewCreated, which runs again each time the kept view is
    // handed back.
    private var isCreatedBefore: Boolean = false
    // Both adapters are replaced on every homeResponse emission, and the update observers call
    // them, so an update arriving before the first response would throw.
    private lateinit var homeSectionsAdapter: HomeSectionsRecyclerAdapter
    private lateinit var showsBannersAdapter: ShowsBannersAdapter

    // Registered at construction, because the Activity Result API needs registration before the
    // fragment is started. A returned podcast and a returned show are handled independently, so
    // one result can both start playback and open the show.
    private val podcastPlusActivityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val returnedPodcast = result.data?.getParcelableExtra<Podcast>("PodcastKey")
            // The flag falls back to false when the extra or the data intent is missing.
            val isFreeEpisode = result.data?.getBooleanExtra("IsFreeEpisode", false) ?: false
            if (returnedPodcast != null) navigationDelegate.playPodcast(returnedPodcast, isFreeEpisode = isFreeEpisode)
            val returnedShow = result.data?.getParcelableExtra<Show>("ShowKey")
            // A show returned from onboarding is opened with only its free episodes.
            if (returnedShow != null) openShowDetails(selectedShowId = returnedShow.id, isFreeOnly = true)
        }
    }

    // Used for the explore section. It pauses any playing stream and starts ExploreActivity from
    // the activity with a request code, so the result goes to the activity and not to this
    // fragment.
    private val explorePodcastActionsDelegate: ExplorePodcastActionsDelegate =
        object : ExplorePodcastActionsDelegate {
            override fun exploreShowItem(selectedShow: Show) {
                if (PlayerManager.singleStreamingManager?.isPlaying() == true) PlayerManager.singleStreamingManager?.onPause()
                requireActivity().startActivityForResult(
                    Intent(requireActivity(), ExploreActivity::class.java).also {
                        it.putExtra("SELECTED_SHOW_ID_KEY", selectedShow.id)
                        it.putParcelableArrayListExtra(
                            "LIST_OF_EXPLORE_SHOW_KEY",
                            ArrayList(getExploreShowsListSorted(homeViewModel.homeResponse.value))
                        )
                    }, ExploreActivity.ACTIVITY_REQUEST_CODE
                )
            }
        }

    private val showsActionsDelegate: ExplorePodcastActionsDelegate =
        object : ExplorePodcastActionsDelegate {
            override fun exploreShowItem(selectedShow: Show) {
                // A plus show tapped by a user without plus goes to onboarding, and the launcher
                // result may then open the show; any other show opens its details directly.
                if (selectedShow.isPoduPLus && !PlusUserUtils.isPlusUser()) {
                    // Once the fragment is detached the context is null and nothing is launched.
                    context?.let {
                        podcastPlusActivityLauncher.launch(
                            PlusOnBoardingActivity.getIntent(it, selectedShow)
                        )
                    }
                } else openShowDetails(selectedShow.id)
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mainView == null) mainView = inflater.inflate(R.layout.fragment_home, container, false)
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this guard each return from the back stack would add duplicate observers, reload
        // the data and check the deeplink again.
        if (!isCreatedBefore) {
            isCreatedBefore = true
            bindViewModel()
            initViews()
            homeViewModel.getAllFavAndSubs()
            checkIfHasDeeplink()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            navigationDelegate = context as NavigationDelegate
        } catch (e: ClassCastException) {
            // Rethrown with a message that names the host context that lacks the interface.
            throw ClassCastException("$context Must implement NavigationDelegate")
        }
    }

    // An empty id becomes -1. With no extras at all, id -1 and slug "" make openShowDetails do
    // nothing, while id "7" opens show 7. The open is posted 500 ms later on the main looper, and
    // only the id extra is removed from the intent.
    private fun checkIfHasDeeplink() {
        val showId = lifecycleActivity?.intent?.getStringExtra("DEEPLINK_SHOW_KEY") ?: ""
        val showSlug = lifecycleActivity?.intent?.getStringExtra("DEEPLINK_SHOW_SLUG_KEY") ?: ""
        Handler().postDelayed({ openShowDetails(showId.takeIf { it.isNotEmpty() }?.toInt() ?: -1, showSlug, true) }, 500)
        lifecycleActivity?.intent?.removeExtra("DEEPLINK_SHOW_KEY")
    }

    private fun initViews() {
        searchBtn.setOnClickListener { navigationDelegate.changeFragment(SearchFragment(), true, true) }
        pullToRefresh.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        pullToRefresh.setOnRefreshListener {
            // The plus status is refreshed only for a logged-in user, while favorites and
            // subscriptions are reloaded on every pull.
            if (SharedPref.hasUserLoggedIn()) plusViewModel.getCurrentUserPlusStatus()
            homeViewModel.getAllFavAndSubs()
            // The spinner is turned off by the inProgress observer when loading ends or by the
            // error observer.
            pullToRefresh.isRefreshing = true
        }
    }

    private fun bindViewModel() {
        // A non-null message opens an error dialog, and in either case the content is hidden and
        // the empty state is shown.
        homeViewModel.error.observe(this) {
            it?.let { DialogUtils.showErrorDialog(requireContext(), it) }
            pullToRefresh.isRefreshing = false
            groupHomeViews.gone()
            noItemsGroup.visible()
        }
        homeViewModel.homeResponse.observe(this) { fillHomeViews(it) }
        // When loading ends, only the progress view is hidden; fillHomeViews or the error observer
        // decides between content and the empty state.
        homeViewModel.inProgress.observe(this) {
            if (it) {
                progressView.visible()
                groupHomeViews.gone()
                noItemsGroup.gone()
            } else {
                pullToRefresh.isRefreshing = false
                progressView.gone()
            }
        }
        subsViewModel.navigateToSignUp.observe(this) { navigateToSignUp(it) }
        favViewModel.navigateToSignUp.observe(this) { navigateToSignUp(it) }
        favViewModel.openShowDetails.observe(this) { navigationDelegate.openShowDetails(it) }
        favViewModel.openPodcastDetails.observe(
            this
        ) {
            navigationDelegate.changeFragment(
                PodcastDetailsFragment.newInstance(
                    podcastId = it.id,
                    isFreeEpisodeOnly = false
                ), addToBackStack = true
            )
        }
        // The pair holds the section index first and the podcast second.
        favViewModel.playPodcast.observe(
            this
        ) {
            // Plus-only episodes send non-plus users to the plus onboarding first
            if (it.second?.show?.isPoduPLus == true && !PlusUserUtils.isPlusUser()) context?.let { context ->
                podcastPlusActivityLauncher.launch(
                    it.second?.show?.let { PlusOnBoardingActivity.getIntent(context, it) }
                )
            }
            else {
                // If no sheet tagged "Podcast details" is showing, one is opened for the podcast.
                // If one is already showing, the tap plays instead: the playlist becomes the
                // section's podcasts cut by getRemainingOfPodcasts, then the podcast plays, and a
                // null podcast throws here.
                if ((context as NavigationActivity).supportFragmentManager.findFragmentByTag("Podcast details") == null) {
                    (context as NavigationActivity).let { host ->
                        PodcastDetailsBottomSheet(
                            it.second,
                            favViewModel,
                            it.first
                        ).show(
                            host.supportFragmentManager,
                            "Podcast details"
                        )
                    }
                } else {
                    PlayerManager.listOfCurrentPlaylistPodcastsPlaying =
                        getListOfPodcastsInSelectedSection(it.first).getRemainingOfPodcasts(it.second).toMutableList()
                    navigationDelegate.playPodcast(it.second!!)
                }
            }
        }
        subsViewModel.subError.observe(this) {}
        subsViewModel.openShowDetails.observe(this) { openShowDetails(it.id) }
        // The event carries a show id. Only a banner with that show_id is refreshed, and ids
        // without a banner are ignored.
        PoduApplication.updateSubsLiveData.observe(
            this
        ) { showId ->
            homeViewModel.homeResponse.value?.banners?.find { showId == it.show_id }?.let {
                showsBannersAdapter.updateShowState(
                    it.show_id
                )
            }
        }
        // Rebuilds the filtered and sorted section list from the current response and hands it,
        // with the event value, to the adapter.
        PoduApplication.updateExploredLiveData.observe(
            this
        ) { homeViewModel.homeResponse.value?.let { response -> homeSectionsAdapter.updateExploredSection(it, createHomeSections(response)) } }
    }

    // Used by section details and by playback from a section. For example, for a plus user with
    // known sections X at order 0, AdBanner at order 1 and Explore at order 2, the AdBanner row is
    // dropped, so index 1 means Explore. The result is a new mutable list.
    private fun getListOfPodcastsInSelectedSection(sectionIndex: Int): MutableList<Podcast> {
        // The index counts into the same sections createHomeSections lists (known types, no ad
        // rows for plus users, sorted by order). An index outside that list makes get throw
        // instead of returning the empty list.
        return homeViewModel.homeResponse.value?.listOfSections
            ?.filter { section ->
                SectionType.values()
                    .filter { it != SectionType.AdBanner || !PlusUserUtils.isPlusUser() }
                    .map { it.type }.contains(section.type)
            }
            ?.sortedBy { it.order }?.get(sectionIndex)?.podcasts?.toMutableList()
            ?: mutableListOf<Podcast>()
    }

    // Called for each response, it builds new adapters instead of updating the old ones. Banners
    // are sorted by position and reduced to their shows, and null banners give an empty pager.
    private fun fillHomeViews(homeResponse: HomeResponse) {
        noItemsGroup.gone()
        groupHomeViews.visible()
        homeBannersPager.run {
            showsBannersAdapter = ShowsBannersAdapter(
                homeResponse.banners?.sortedBy { it.position }?.map { it.show }?.toMutableList()
                    ?: mutableListOf(), subsViewModel, navigationDelegate
            )
            this.adapter = showsBannersAdapter
        }
        // Bound after the pager has its new adapter, so the indicator counts the current banners.
        bannersIndicator.setViewPager(homeBannersPager)
        sectionsList.run {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            homeSectionsAdapter = HomeSectionsRecyclerAdapter(
                homeSections = createHomeSections(homeResponse = homeResponse),
                actionsDelegate = favViewModel,
                explorePodcastActionsDelegate = explorePodcastActionsDelegate,
                showsActionsDelegate = showsActionsDelegate,
                socialCardActionsDelegate = this@HomeFragment,
                sectionDetailsActionsDelegate = this@HomeFragment
            )
            adapter = homeSectionsAdapter
            // Disabled so that the list scrolls together with the outer container.
            isNestedScrollingEnabled = false
        }
        // Posted so that it runs after layout; the ?. skips the scroll when the container is not
        // found.
        navigationRootContainer.post { navigationRootContainer?.scrollTo(0, 0) }
    }

    // Keeps sections whose type matches a SectionType, drops ad banner rows for plus users, sorts
    // by ascending order and maps each to its view item; a null section list gives an empty list.
    private fun createHomeSections(homeResponse: HomeResponse): MutableList<HomeSection> {
        return homeResponse.listOfSections?.filter { section ->
            SectionType.values()
                .filter { it != SectionType.AdBanner || !PlusUserUtils.isPlusUser() }
                .map { it.type }.contains(section.type)
        }
            ?.sortedBy { it.order }?.map { it.getHomeSectionViewItem() }?.toMutableList()
            ?: mutableListOf()
    }

    private fun getExploreShowsListSorted(homeResponse: HomeResponse?): List<Show> =
        homeResponse?.listOfSections?.firstOrNull { it.type == SectionType.Explore.type }?.shows?.orderExploredShows()
            ?: listOf()

    // Opens ShowDetailsFragment on the back stack with the id, slug and free-only flag as
    // arguments. Outside deeplinks it always opens, even with id -1. A deeplink with id 5 and slug
    // "" opens, but one with -1 and "" is skipped.
    private fun openShowDetails(selectedShowId: Int, selectedShowSlug: String = "", isDeeplink: Boolean = false, isFreeOnly: Boolean = false) {
        // A deeplink without id and slug has nothing to open
        if (!isDeeplink || !(selectedShowSlug.isEmpty() && selectedShowId == -1)) navigationDelegate.changeFragment(
            ShowDetailsFragment().apply {
                arguments = Bundle().apply {
                    putInt("SHOW_ID", selectedShowId)
                    putString("SHOW_SLUG", selectedShowSlug)
                    putBoolean("FREE_ONLY", isFreeOnly)
                }
            }, true
        )
    }

    // A false event is ignored, and true starts the login chooser in sign-up mode.
    private fun navigateToSignUp(canStart: Boolean) {
        if (canStart) startActivity(
            Intent(requireContext(), ChooseLoginTypeActivity::class.java).putExtra("PARAM", "SIGNUP")
        )
    }

    override fun onSocialCardClicked(cardInfo: SocialCardInfo) {
        // A card without a link does nothing.
        cardInfo.socialLink?.let { requireActivity().openWebPage(it) }
    }

    // Passes a copy of the section's podcasts, found by the same index rules as playback, so an
    // index outside the filtered list throws here.
    override fun openSectionDetails(sectionIndex: Int, sectionTitle: String) {
        navigationDelegate.changeFragment(
            SectionDetailsFragment.newInstance(
                title = sectionTitle,
                podcasts = ArrayList(getListOfPodcastsInSelectedSection(sectionIndex))
            ), true
        )
    }
}
