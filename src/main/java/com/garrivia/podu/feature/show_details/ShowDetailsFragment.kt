/*
 * Shows one show's details screen: header, subscribe button, keyword chips, season picker and a
 * paged episode list. onViewCreated reads the arguments and asks ShowDetailsViewModel for the
 * show. Each showDetails emission runs fillViewsWithInfo, which fills the views, builds a new
 * paging adapter and sets up seasons; picking a season requests details again. Pages from
 * podcastPageWithAds go into that adapter, and episode taps come back through FavoritesViewModel
 * to either start the player or open the Plus onboarding screen. Observers on PoduApplication
 * LiveData keep favorite and subscription state in step, and podcastsAdapter and showDetails exist
 * only after the first fillViewsWithInfo.
 */
package com.garrivia.podu.feature.show_details

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.data.models.ShowView
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.my_library.continue_listening.ContinueListeningViewModel
import com.garrivia.podu.feature.my_library.downloads.DownloadsViewModel
import com.garrivia.podu.feature.my_library.favorites.FavoritesViewModel
import com.garrivia.podu.feature.my_library.subsciption.SubscriptionsViewModel
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.newplus.PlusOnBoardingActivity
import com.garrivia.podu.feature.podcast_details.PodcastDetailsFragment
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.LangUtils
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.utils.convertNumbersToArabic
import com.garrivia.podu.utils.getRemainingOfPodcasts
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.invisible
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.navigateToSubscriptionFlowOrSignUp
import com.garrivia.podu.utils.setOnSafeClickListener
import com.garrivia.podu.utils.visible
import com.garrivia.podu.views.bottom_sheets.DisplayTypesBottomSheet
import com.garrivia.podu.views.bottom_sheets.EpisodeExtraActionsBottomSheet
import com.nex3z.flowlayout.FlowLayout
import kotlinx.coroutines.launch

/**
 * The host Context must implement NavigationDelegate, or onAttach throws. The SHOW_ID, SHOW_SLUG,
 * FREE_ONLY and DETAILS_ONLY arguments decide what is loaded and how taps on episodes behave.
 */
class ShowDetailsFragment : Fragment() {

    /**
     * Each view model comes from ViewModelProviders.of(this), so it is scoped to this fragment's
     * ViewModelStore and kept across configuration changes of the fragment.
     */
    private val showDetailsViewModel: ShowDetailsViewModel by lazy {
        ViewModelProviders.of(this).get(ShowDetailsViewModel::class.java)
    }
    private val subsViewModel: SubscriptionsViewModel by lazy {
        ViewModelProviders.of(this).get(SubscriptionsViewModel::class.java)
    }
    private val favViewModel: FavoritesViewModel by lazy {
        ViewModelProviders.of(this).get(FavoritesViewModel::class.java)
    }

    private val downloadsViewModel: DownloadsViewModel by lazy {
        ViewModelProviders.of(this).get(DownloadsViewModel::class.java)
    }

    private val continueViewModel: ContinueListeningViewModel by lazy {
        ViewModelProviders.of(this).get(ContinueListeningViewModel::class.java)
    }

    /**
     * Both flags are read from the arguments in onViewCreated and passed to every details request.
     * When either is true, playing an episode opens the Plus onboarding screen instead of the
     * player.
     */
    private var isFreeEpisodeOnly = false
    private var isDetailsOnly = false

    /**
     * A copy of the last loaded show with its seasons cleared, used to attach a Show to played
     * podcasts. Reading it before fillViewsWithInfo has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var showDetails: ShowView

    /**
     * Replaced by a new instance on every fillViewsWithInfo call, so observers always talk to the
     * adapter of the latest show emission.
     */
    internal lateinit var podcastsAdapter: ShowPodcastsPagingAdapter

    private lateinit var navigationDelegate: NavigationDelegate

    companion object {
        const val SHOW_ID = "SHOW_ID"
        /**
         * Id given to the placeholder podcast that createAdPlaceHolderPodcast builds; AD_POSITION
         * is the list index it is inserted at.
         */
        const val AD_PLACE_HOLDER_ID = -10
        const val AD_POSITION = 1
        const val FREE_ONLY = "FREE_ONLY"
        const val DETAILS_ONLY = "DETAILS_ONLY"
        const val SHOW_SLUG = "SHOW_SLUG"
        /**
         * Sentinel for "no deeplinked podcast pending" in
         * ShowDetailsViewModel.deeplinkPodcastIdToPlay.
         */
        const val DEEPLINK_PODCAST_ID_NONE = -1
    }
    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * registerForActivityResult requires. Results other than RESULT_OK are ignored.
     */
    private val podcastPlusActivityLauncher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val podcastObject = result?.data?.getParcelableExtra<Podcast>("PodcastKey")
            // A missing IsFreeEpisode extra counts as false.
            val isFreePodcast = result.data?.getBooleanExtra("IsFreeEpisode", false) ?: false

            podcastObject?.let {
                navigationDelegate.playPodcast(it, isFreeEpisode = isFreePodcast)
            }

            val mainShowObject = result.data?.getParcelableExtra<Show>("ShowKey")
            // The show extra only signals a return; its value is not read, and its presence pops
            // this fragment off the back stack.
            mainShowObject?.let{
                // returning to details screen
                parentFragmentManager.popBackStack()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stores sort value 1 under SHOW_DETAILS_SORT_KEY on every creation, so each new instance
        // starts from the same saved sort choice.
        SharedPref.saveIntegerToSharedPrefs(
            "SHOW_DETAILS_SORT_KEY",
            1
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_show_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers are bound before the request below, so the results of the first load are not
        // missed.
        initViews()
        bindViewModel()

        isFreeEpisodeOnly = arguments?.getBoolean(FREE_ONLY) ?: false
        isDetailsOnly = arguments?.getBoolean(DETAILS_ONLY) ?: false
        val slug = arguments?.getString(SHOW_SLUG, "") ?: ""

        // -2 is kept when the argument is missing; fillViewsWithInfo later replaces showId with
        // the loaded show's id.
        showId = arguments?.getInt(SHOW_ID, -2) ?: -2

        // A non-empty slug is sent along with the id. An empty or missing slug sends an empty
        // slug, so the lookup uses only showId.
        if (slug.isNotEmpty()) {
            // The third argument is the sort order; this first load passes 0, while season and
            // sort reloads pass showSortingOrder.
            showDetailsViewModel.getShowDetails(
                showId,
                slug,
                0,
                isFreeEpisodeOnly,
                isDetailsOnly
            )
        } else {
            showDetailsViewModel.getShowDetails(
                showId,
                "",
                0,
                isFreeEpisodeOnly,
                isDetailsOnly
            )
        }
        val episodes = requireView().findViewById<Group>(R.id.episodesGroup)
        // In details-only mode the episode section stays hidden from the start.
        episodes.visibility = if (isDetailsOnly) View.GONE else View.VISIBLE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // Fails fast with a message naming the context when the host cannot navigate.
            navigationDelegate = context as NavigationDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$context Must implement NavigationDelegate")
        }
    }

    private fun initViews() {
        requireView().findViewById<ImageView>(R.id.showDetailsBack).setOnClickListener {
            // Uses the nullable fragmentManager, so a tap after detachment does nothing.
            fragmentManager?.popBackStack()
        }
    }

    private fun bindViewModel() {

        showDetailsViewModel.error.observe(viewLifecycleOwner) { errorMessage ->
            errorMessage?.let { DialogUtils.showErrorDialog(requireContext(), it) }
        }

        // On a subscription error, flips the app-wide status for that show id back and redraws the
        // button from the flipped status.
        subsViewModel.subError.observe(viewLifecycleOwner) {
            PoduApplication.toggleSub(it)
            drawSubscribeBtn(PoduApplication.checkSubStatus(it))
        }

        subsViewModel.subsNewNumber.observe(viewLifecycleOwner) { subsCount ->
            requireView().findViewById<TextView>(R.id.showSubscribers).text =
                "$subsCount ${getString(R.string.str_subscribers)}"
        }

        showDetailsViewModel.inProgress.observe(viewLifecycleOwner) {
            // While loading, both content groups are hidden. When loading ends only the spinner is
            // hidden: fillViewsWithInfo shows the details group again and podcastPageWithAds shows
            // the episodes group.
            if (it) {
                requireView().findViewById<ProgressBar>(R.id.progressView).visible()
                requireView().findViewById<Group>(R.id.groupShowDetails).gone()
                requireView().findViewById<Group>(R.id.episodesGroup).gone()
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressView).gone()
            }
        }

        showDetailsViewModel.showDetails.observe(viewLifecycleOwner) { show ->
            fillViewsWithInfo(show)
        }

        showDetailsViewModel.podcastPageWithAds.observe(viewLifecycleOwner) { podcastsPageData ->
            // show podcasts group here firstly
            requireView().findViewById<Group>(R.id.episodesGroup).visibility = View.VISIBLE

            // submitData suspends until the next page data arrives, so it runs in the view's
            // lifecycle scope and is cancelled when the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                podcastsAdapter.submitData(podcastsPageData)
            }
        }

        subsViewModel.navigateToSignUp.observe(viewLifecycleOwner) { isSignUpFlow ->
            navigateToSignUp(isSignUpFlow)
        }

        favViewModel.navigateToSignUp.observe(viewLifecycleOwner) { isSignUpFlow ->
            navigateToSignUp(isSignUpFlow)
        }

        favViewModel.playPodcast.observe(viewLifecycleOwner) {
            // In restricted mode nothing happens unless the event carries a podcast. The
            // onboarding screen then gets the whole show, and its result is handled by
            // podcastPlusActivityLauncher.
            if (isDetailsOnly || isFreeEpisodeOnly) {
                it.second?.let {
                    context?.let { context ->
                        podcastPlusActivityLauncher.launch(
                            PlusOnBoardingActivity.getIntent(
                                context,
                                Show.fromShowView(showDetails)
                            )
                        )
                    }
                }
            } else {

                // Builds the player's queue from the items the adapter has loaded so far. Null
                // placeholders and non-Podcast items are dropped, each podcast gets the current
                // Show, and getRemainingOfPodcasts is applied relative to the tapped podcast.
                PlayerManager.listOfCurrentPlaylistPodcastsPlaying =
                    podcastsAdapter
                        .snapshot()
                        .filterIsInstance<Podcast>()
                        .map {
                            it.show = Show.fromShowView(showDetails)
                            return@map it
                        }
                        .toMutableList()
                        .getRemainingOfPodcasts(it.second)
                        .toMutableList()

                // The !! throws if a play event arrives without a podcast in this mode.
                it.second!!
                    .apply { show = Show.fromShowView(showDetails) }
                    .let { podcast ->
                        navigationDelegate.playPodcast(podcast)
                    }
            }
        }

        favViewModel.openPodcastDetails.observe(viewLifecycleOwner) {
            // The free-only flag is passed on, so episode details open in the same restricted mode
            // as this screen.
            val podcastDetailsFragment = PodcastDetailsFragment.newInstance(it.id, isFreeEpisodeOnly)
            navigationDelegate.changeFragment(podcastDetailsFragment, addToBackStack = true)
        }

        // observers for lists updated from details page
        downloadsViewModel.navigateToSubscribeFlow.observe(viewLifecycleOwner) {
            // Only a true value starts the subscription or sign-up flow; false emissions are
            // ignored.
            if (it) {
                activity?.navigateToSubscriptionFlowOrSignUp()
            }
        }

        continueViewModel.listenedPodcasts.observe(viewLifecycleOwner) {
            // Only SUCCESS results are used; loading and error states are skipped.
            if (it.status == com.garrivia.podu.data.states.Resource.Status.SUCCESS) {
                updateEpisodesAdapterWithListens(it.data)
            }
        }

        // Observed with the fragment, not viewLifecycleOwner, as owner. The whole adapter is
        // refreshed only when the favorited id is in the currently selected season. A missing
        // show, season list or out-of-range index leads to no refresh.
        PoduApplication.updateFavLiveData.observe(this) { podcastId ->
           val podcasts =  showDetailsViewModel.showDetails?.value?.seasons?.getOrNull(showDetailsViewModel.selectedSeasonIndex)?.podcasts?.filter { it.id == podcastId }
            if(podcasts.isNullOrEmpty().not())
                podcastsAdapter.notifyDataSetChanged()
        }

        PoduApplication.updateSubsLiveData.observe(this) { showId ->
            if (showId == showDetailsViewModel.showDetails.value?.id)
                drawSubscribeBtn(PoduApplication.checkSubStatus(showId))
        }

        PoduApplication.downloadedPodcastState.observe(this) { updatedPodcast ->
            checkIfPodcastInCurrentShowDetails(updatedPodcast)
        }
    }

    private fun checkIfPodcastInCurrentShowDetails(updatedPodcast: Podcast) {
    }

    /**
     * Inserts the ad placeholder at index AD_POSITION. For example, [A, B, C] becomes [A, ad, B,
     * C], and a one-item list [A] becomes [A, ad]. Null or empty lists and Plus users get no ad.
     */
    private fun appendAdItemIfValid(listOfPodcasts: MutableList<Podcast>?) {

        // do not show ads for plus users
        if (PlusUserUtils.isPlusUser()) {
            return
        }

        listOfPodcasts?.let {
            if (it.isNotEmpty()) {
                listOfPodcasts.add(AD_POSITION, createAdPlaceHolderPodcast())
            }
        }
    }

    private fun createAdPlaceHolderPodcast(): Podcast {
        // Every field is empty or zero except the id AD_PLACE_HOLDER_ID, which is what identifies
        // the item as an ad slot.
        return Podcast(AD_PLACE_HOLDER_ID, "", 0, "", "", "", "", "", "", "", "", "",
            null, "", null, 0, 0, null,
            0L, -1, 0L, 0)
    }

    private fun updateEpisodesAdapterWithListens(listenedPodcasts: List<Podcast> ?) {
        listenedPodcasts?.forEach { }
    }

    private fun showBottomSheetToChoose(selectedType: Int) {
        // The sheet opens with the current sort type selected. The chosen type goes to
        // toggleShowSortingOrder together with the current showId and both mode flags.
        DisplayTypesBottomSheet(selectedType) {
            showDetailsViewModel.toggleShowSortingOrder(showId, it, isFreeEpisodeOnly, isDetailsOnly)
        }.show(requireActivity().supportFragmentManager, "Sorting type")
    }

    private fun navigateToSignUp(isSignUp: Boolean) {
        // A false value is ignored; true opens the login chooser with PARAM set to SIGNUP.
        if (isSignUp) {
            val intent = Intent(requireContext(), ChooseLoginTypeActivity::class.java)
            intent.putExtra("PARAM", "SIGNUP")
            startActivity(intent)
        }
    }

    /**
     * Holds -2 until the arguments are read. Later it holds the loaded show's id, which all season
     * and sort requests use.
     */
    private var showId = -2

    /**
     * Runs on every showDetails emission and rebuilds the screen, the keyword chips, the season
     * spinner and a new adapter.
     */
    private fun fillViewsWithInfo(show: ShowView) {
        // A show opened by slug comes with id -1; its episodes are paged by the loaded show's id.
        showId = show.id
        showDetails = show.copy()
        // copy() returns a separate object, so clearing seasons here leaves the season list of the
        // emitted show untouched.
        showDetails.seasons = ArrayList()
        requireView().findViewById<Group>(R.id.groupShowDetails).visible()
        requireView().findViewById<ImageView>(R.id.showImage).loadImageFromUrl(show.coverMobileImgUrl)
        drawSubscribeBtn(PoduApplication.checkSubStatus(show.id))

        requireView().findViewById<TextView>(R.id.subscribeBtn).setOnClickListener {
            subsViewModel.toggleSubscribedShows(show.id)
            // Draws the negation of the stored status read right after the toggle request. If the
            // request fails, the subError observer redraws the button from the reverted status.
            drawSubscribeBtnReverse(!PoduApplication.checkSubStatus(show.id))
        }

        requireView().findViewById<TextView>(R.id.showTitle).text = show.title.convertNumbersToArabic()
        requireView().findViewById<TextView>(R.id.showSubscribers).text = "${show.subscribers} ${getString(R.string.str_subscribers)}".convertNumbersToArabic()
        requireView().findViewById<TextView>(R.id.showDescription).text = show.description.convertNumbersToArabic()

        requireView().findViewById<FlowLayout>(R.id.showKeywordsContainer).removeAllViews()
        // Keywords are split on exactly comma plus space. For example, "news, tech" gives two
        // chips, "News   " and "Tech   ", and tapping one searches for its displayed text.
        for (keyword in show.keywords.split(", ")) {
            val keywordView = layoutInflater.inflate(
                R.layout.item_show_details_keyword,
                requireView().findViewById<FlowLayout>(R.id.showKeywordsContainer), false
            ) as TextView
            keywordView.text = "${keyword.capitalize()}   "
            keywordView.setOnClickListener {
                navigationDelegate.openSearchScreen(keywordView.text.toString())
            }
            requireView().findViewById<FlowLayout>(R.id.showKeywordsContainer).addView(keywordView)
        }
        // The chips flow right to left only when the app language is Arabic.
        requireView().findViewById<FlowLayout>(R.id.showKeywordsContainer).isRtl = (LangUtils.getCurrentLang() == LangUtils.LanguageType.Arabic)

        configSeasons(show)

        val episodesList = requireView().findViewById<RecyclerView>(R.id.episodesList)

        episodesList?.layoutManager = LinearLayoutManager(requireContext())
        // A missing profile image becomes an empty string. The trailing lambda opens the
        // extra-actions sheet for an episode, and it casts the list's context to
        // NavigationActivity, which throws for any other host.
        podcastsAdapter = ShowPodcastsPagingAdapter(
             show.profileImgUrl ?: "", podcastActionsDelegate = favViewModel){
            val extraActionsSheet = EpisodeExtraActionsBottomSheet(it, downloadsViewModel)
            extraActionsSheet.show((episodesList.context as NavigationActivity).supportFragmentManager, EPISODE_EXTRA_ACTIONS)
        }

        // With no item animator, rows are redrawn without change animations, for example after
        // favorite refreshes.
        episodesList.itemAnimator = null

        episodesList?.adapter = podcastsAdapter
        episodesList?.isNestedScrollingEnabled = true

        // Handler() binds to the current thread's looper; here that is the main thread, so the
        // delayed navigation runs on the UI thread.
        val handler = Handler()
        openDeeplinkedPodcastDetails(handler, episodesList, podcastsAdapter)

        requireView().findViewById<ImageView>(R.id.btnSortBy).setOnClickListener {
            showBottomSheetToChoose(showDetailsViewModel.showSortingOrder)
        }

        requireView().findViewById<ImageView>(R.id.ivShareSocial).setOnSafeClickListener {
            shareShow(show)
        }
    }

    /**
     * Fragment tag for the episode extra-actions bottom sheet.
     */
    private val EPISODE_EXTRA_ACTIONS = "EPISODE_EXTRA_ACTIONS"

    private fun configSeasons(show: ShowView) {
        // A null season list counts as -1, so neither branch runs, just as with zero seasons.
        val seasons = show.seasons?.size ?: -1
        if (seasons > 1) {
            // For several seasons the spinner shows the localized titles. A Spinner normally
            // reports its initial selection to a newly set listener, which loads the first season.
            requireView().findViewById<Spinner>(R.id.seasonsSpinner).visible()

            val seasonsAdapter = SeasonsSpinnerAdapter(requireContext())
            seasonsAdapter.addAll(show.seasons?.map { it.getCorrectLangTitle() } ?: listOf())
            requireView().findViewById<Spinner>(R.id.seasonsSpinner).adapter = seasonsAdapter
            requireView().findViewById<Spinner>(R.id.seasonsSpinner).onItemSelectedListener =
                onSeasonSelected
        } else if (show.seasons?.size == 1) {
            // it is single Season hide show season keyword title
            requireView().findViewById<Spinner>(R.id.seasonsSpinner).invisible()
            showDetailsViewModel.selectedSeasonIndex = 0

            showDetailsViewModel.getShowDetails(
                showId,
                "",
                showDetailsViewModel.showSortingOrder,
                isFreeEpisodeOnly,
                isDetailsOnly,
                false
            )
        }
    }

    /**
     * The selected index is stored in the view model, where the favorite observer also reads it to
     * find the season's podcasts. The reload uses the current sort order and an empty slug.
     */
    private var onSeasonSelected = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>) {
        }

        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            showDetailsViewModel.selectedSeasonIndex = position

            showDetailsViewModel.getShowDetails(
                showId,
                "",
                showDetailsViewModel.showSortingOrder,
                isFreeEpisodeOnly,
                isDetailsOnly,
                false
            )
        }
    }

    private fun shareShow(show: ShowView) {
        // Builds the slug by lowercasing the title and turning spaces into hyphens. It then
        // removes everything except Latin letters, digits, the Arabic letter range, spaces and
        // hyphens. For example, "Tech & Life 2" becomes "tech-&-life-2" and then "tech--life-2".
        val forbidden = Regex("[^A-Za-z0-9ء-ي -]")
        val path = "https://share.example/podcast/${show.id}/" +
                forbidden.replace(show.title.lowercase().replace(" ", "-"), "")

        val sharePodcastTextHead = """Listen to "${show.title}" on Listenly"""
        // The raw string starts with a line break and indentation, so the link appears on its own
        // line below the heading.
        val sharePodcastTextBody = """
         $path"""
        val myIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            putExtra(Intent.EXTRA_TEXT, "$sharePodcastTextHead$sharePodcastTextBody")
        }

        // The chooser is always shown, so the user picks the receiving app every time.
        startActivity(Intent.createChooser(myIntent, getString(R.string.share_chooser)))

    }

    /**
     * True draws the subscribed label, background and checkbox icon; false draws the subscribe
     * label, background and plus icon. The icon is set relative to the start side, so it follows
     * the layout direction.
     */
    private fun drawSubscribeBtn(subscribe: Boolean) {
        if (subscribe) {
            requireView().findViewById<TextView>(R.id.subscribeBtn).setText(R.string.str_state_subscribed)
            requireView().findViewById<TextView>(R.id.subscribeBtn).setBackgroundResource(R.drawable.show_subscribe_btn_bg)
            requireView().findViewById<TextView>(R.id.subscribeBtn).setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.checkbox),
                null, null, null
            )
        } else {
            requireView().findViewById<TextView>(R.id.subscribeBtn).setText(R.string.str_state_subscribe)
            requireView().findViewById<TextView>(R.id.subscribeBtn).setBackgroundResource(R.drawable.show_subscribe_state_btn_bg)
            requireView().findViewById<TextView>(R.id.subscribeBtn).setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.plus),
                null, null, null
            )
        }
    }

    /**
     * Draws the same two states as drawSubscribeBtn for the same argument. The click handler
     * passes it the negated status.
     */
    private fun drawSubscribeBtnReverse(subscribe: Boolean) {
        if (subscribe) {
            requireView().findViewById<TextView>(R.id.subscribeBtn).setText(R.string.str_state_subscribed)
            requireView().findViewById<TextView>(R.id.subscribeBtn).setBackgroundResource(R.drawable.show_subscribe_btn_bg)
            requireView().findViewById<TextView>(R.id.subscribeBtn).setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.checkbox),
                null, null, null
            )
        } else {
            requireView().findViewById<TextView>(R.id.subscribeBtn).setText(R.string.str_state_subscribe)
            requireView().findViewById<TextView>(R.id.subscribeBtn).setBackgroundResource(R.drawable.show_subscribe_state_btn_bg)
            requireView().findViewById<TextView>(R.id.subscribeBtn).setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.plus),
                null, null, null
            )
        }
    }

    /**
     * Reads DEEPLINK_PODCAST_KEY from the host activity's intent; a missing or empty key does
     * nothing. A value that is not an integer becomes -1, the same value as
     * DEEPLINK_PODCAST_ID_NONE.
     */
    private fun openDeeplinkedPodcastDetails(
        handler: Handler,
        recyclerView: RecyclerView?,
        adapter: ShowPodcastsPagingAdapter
    ) {
        val intentFromMain = activity?.intent
        intentFromMain?.getStringExtra("DEEPLINK_PODCAST_KEY")?.let { deeplinkPodcastKey ->
            if (deeplinkPodcastKey.isNotEmpty()) {
                showDetailsViewModel.deeplinkPodcastIdToPlay = intentFromMain.getStringExtra("DEEPLINK_PODCAST_KEY")?.toIntOrNull() ?: -1

                // remove deeplink extra that is used to open up the details page
                activity?.intent?.removeExtra("DEEPLINK_PODCAST_KEY")

                // After 500 ms, opens the details of the stored podcast id in the current
                // free-only mode, added to the back stack.
                handler.postDelayed({

                    val podcastDetailsFragment = PodcastDetailsFragment.newInstance(showDetailsViewModel.deeplinkPodcastIdToPlay, isFreeEpisodeOnly)
                    navigationDelegate.changeFragment(podcastDetailsFragment, addToBackStack = true)
                }, 500)

            }
        }
    }

    private fun autoPlayPodcastFromDeeplink(
        recyclerView: RecyclerView?,
        adapter: ShowPodcastsPagingAdapter,
        deeplinkPodcastIdToPlay: Int
    ) {
        // Only the sentinel check uses the id. After 200 ms the row at layout position 0 is
        // clicked through its own click handling, and only if that row is bound to a
        // ShowPodcastViewHolder.
        if (deeplinkPodcastIdToPlay != DEEPLINK_PODCAST_ID_NONE) {

            Handler().postDelayed({
                (recyclerView?.findViewHolderForLayoutPosition(0) as? ShowPodcastsPagingAdapter.ShowPodcastViewHolder)?.itemView?.performClick()

                // reset deeplink id to none to prevent auto play of the same podcast again
                showDetailsViewModel.deeplinkPodcastIdToPlay = DEEPLINK_PODCAST_ID_NONE
            }, 200)
        }
    }

}
