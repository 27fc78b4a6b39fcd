/*
 * Runs a search screen that keeps one inflated view, feeds a debounced stream of search-field text
 * into SearchViewModel, and renders what the view model emits: a grid of top searched shows, paged
 * podcast and show results, progress, errors and sign-up requests. Playback and show-detail
 * requests go to the host's NavigationDelegate, or, for Plus content and non-Plus users, to Plus
 * onboarding through an activity-result launcher whose result then plays or opens the returned
 * item. onAttach must set the delegate before any view callback uses it. One-time setup runs on
 * the first onViewCreated only. Paging load-state listeners are added in onResume and removed in
 * onPause.
 */
package com.garrivia.podu.feature.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.paging.CombinedLoadStates
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.my_library.favorites.FavoritesViewModel
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.newplus.PlusOnBoardingActivity
import com.garrivia.podu.feature.search.adapter.SearchPodcastPagingAdapter
import com.garrivia.podu.feature.search.adapter.SearchShowPagingAdapter
import com.garrivia.podu.feature.show_details.ShowDetailsFragment
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.PagingLoadCallback
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.utils.addLoadCallback
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.hideSoftKeyboard
import com.garrivia.podu.utils.lifecycleActivity
import com.garrivia.podu.utils.showKeyboard
import com.garrivia.podu.utils.visible
import com.garrivia.podu.views.PodcastView
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

class SearchFragment : Fragment() {

    /**
     * Cached root view; onCreateView hands back this same instance each time, so widgets and
     * listeners wired in initViews stay in place when the view is recreated.
     */
    private var mainView: View? = null
    /**
     * Holds the search-field subscription added once in initViews.
     */
    private var disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Assigned in onAttach; any use before attach throws an uninitialized-property error.
     */
    private lateinit var navigationDelegate: NavigationDelegate

    /**
     * Scoped to this fragment and created on first access; the adapters and the observers all
     * share this one instance.
     */
    private val searchViewModel by lazy { ViewModelProviders.of(this)[SearchViewModel::class.java] }
    private val favViewModel by lazy { ViewModelProviders.of(this)[FavoritesViewModel::class.java] }

    /**
     * Keep the exact listeners that were registered in onResume so that removeCallback can detach
     * those same ones.
     */
    private var podcastsAdapterCallback: ((CombinedLoadStates) -> Unit)? = null
    private var showsAdapterCallback: ((CombinedLoadStates) -> Unit)? = null

    /**
     * Guards the one-time setup in onViewCreated, because the cached view already carries its text
     * listener and top-searched request after the first pass.
     */
    private var isCreatedBefore: Boolean = false

    /**
     * Drives podcastProgressBar from the podcast adapter's load state. It calls requireView, so it
     * is attached only between onResume and onPause.
     */
    private val pagingLoadCallback = object : PagingLoadCallback {
        override fun loading() {
            requireView().findViewById<ProgressBar>(R.id.podcastProgressBar).visibility = View.VISIBLE
        }

        override fun success() {
            requireView().findViewById<ProgressBar>(R.id.podcastProgressBar).visibility = View.GONE
        }

        override fun empty() {
            requireView().findViewById<ProgressBar>(R.id.podcastProgressBar).visibility = View.GONE
        }
    }

    /**
     * Same as pagingLoadCallback, but drives episodesProgressBar for the shows adapter.
     */
    private val episodeLoadCallback = object : PagingLoadCallback {
        override fun loading() {
            requireView().findViewById<ProgressBar>(R.id.episodesProgressBar).visibility = View.VISIBLE
        }

        override fun success() {
            requireView().findViewById<ProgressBar>(R.id.episodesProgressBar).visibility = View.GONE
        }

        override fun empty() {
            requireView().findViewById<ProgressBar>(R.id.episodesProgressBar).visibility = View.GONE
        }
    }

    /**
     * Registered as a field initializer, because the Activity Result API accepts registration only
     * before the fragment is started.
     */
    private val podcastPlusActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The two extras are checked separately, so a result that carries both a podcast
                // and a show both plays the podcast and opens the show.
                result.data?.getParcelableExtra<Podcast>("PodcastKey")?.let {
                    navigationDelegate.playPodcast(it)
                }
                result.data?.getParcelableExtra<Show>("ShowKey")?.let {
                    val showDetailsFragment = ShowDetailsFragment()
                    val bundle = Bundle()
                    // Opens details with DETAILS_ONLY set, unlike openShowDetails, which passes
                    // FREE_ONLY instead.
                    bundle.putInt("SHOW_ID", it.id)
                    bundle.putBoolean("DETAILS_ONLY", true)
                    showDetailsFragment.arguments = bundle
                    navigationDelegate.changeFragment(showDetailsFragment, true)
                }
            }
        }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_search, container, false)
        }
        return mainView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A failed cast is rethrown as a ClassCastException whose message names the context.
        try {
            navigationDelegate = context as NavigationDelegate
        } catch (e: Exception) {
            throw ClassCastException(
                "$context Must implement NavigationDelegate"
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isCreatedBefore) {
            isCreatedBefore = true
            // initViews must run before checkIfHasKeyword so that the prefilled text is set after
            // the stream is subscribed. skipInitialValue then lets that change through, and a
            // search fires 400 ms later.
            initViews()
            searchViewModel.getTopSearched()
            checkIfHasKeyword()
        }
        // Observers are bound to viewLifecycleOwner, which is new for every view, so they are
        // registered again on each call, outside the guard.
        bindViewModel()
        view.findViewById<RecyclerView>(R.id.episodesList).adapter = showsAdapter
        view.findViewById<RecyclerView>(R.id.podcastList).adapter = podcastsAdapter
        searchViewModel.playPodcast.observe(viewLifecycleOwner) { podcast ->
            if ((podcast.show?.isPoduPLus != true && podcast.isFreeEpisode()) || PlusUserUtils.isPlusUser()) {
                // Clears the current playlist before a single podcast is handed to the delegate.
                PlayerManager.listOfCurrentPlaylistPodcastsPlaying = ArrayList()
                navigationDelegate.playPodcast(podcast)
            } else {
                context?.let { context ->
                    podcast.show?.let { podcastPlusActivityLauncher.launch(PlusOnBoardingActivity.getIntent(context, it)) }
                }
            }
        }

        searchViewModel.openShowDetails.observe(viewLifecycleOwner) { showModel ->
            openShowDetails(showModel)
        }

        view.findViewById<View>(R.id.overlay_view).setOnTouchListener { _, _ ->
            lifecycleActivity?.hideSoftKeyboard()
            // Returns false so the touch is not consumed and still reaches the views below; only
            // the keyboard is hidden.
            false
        }
    }

    private fun checkIfHasKeyword() {
        arguments?.getString(INIT_KEYWORD_KEY)?.let {
            // An empty keyword is ignored, leaving the field and the top-searched state as they
            // are.
            if (it.isNotEmpty()) {
                requireView().findViewById<EditText>(R.id.searchField).setText(it)
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            // mainView is null before the first onCreateView, in which case nothing happens.
            mainView?.findViewById<EditText?>(R.id.searchField)?.let { editText ->
                editText.showKeyboard()
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    private fun initViews() {
        val searchFieldEvents =
            RxTextView.textChangeEvents(requireView().findViewById<EditText>(R.id.searchField))
                .skipInitialValue()
                .distinctUntilChanged()
                .debounce(400, TimeUnit.MILLISECONDS)
                .map { it.text().toString().trim() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        disposables.add(
            searchFieldEvents
                .subscribeBy(onError = {
                    // search field errors are ignored
                }, onNext = {
                    if (it.isNotEmpty()) {
                        searchViewModel.searchItems(it)
                        requireView().findViewById<Group>(R.id.resultsGroup).visible()
                    } else {
                        requireView().findViewById<Group>(R.id.resultsGroup).gone()
                        requireView().findViewById<LinearLayout>(R.id.topSearchedSectionContainer)?.visible()
                    }
                })
        )
        // Hides the keyboard whenever the field loses focus.
        requireView().findViewById<EditText>(R.id.searchField).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideSoftKeyboard()
            }
        }
    }

    /**
     * Adapters belong to the fragment rather than the view, so they outlive view recreation and
     * are reattached in onViewCreated.
     */
    private val podcastsAdapter by lazy {
        SearchPodcastPagingAdapter(searchViewModel, podcastCardType = PodcastView.TYPE_MEDIUM)
    }

    private val showsAdapter by lazy {
        SearchShowPagingAdapter(searchViewModel)
    }

    private fun bindViewModel() {

        searchViewModel.topSearched.observe(viewLifecycleOwner) { response: List<Show>? ->
            fillTopSearchedList(response)
        }

        // A new podcast page replaces the top-searched section with the results and resets the
        // scroll position.
        searchViewModel.podcastsPage.observe(viewLifecycleOwner) {
            requireView().findViewById<LinearLayout>(R.id.topSearchedSectionContainer).gone()
            requireView().findViewById<Group>(R.id.resultsGroup).visible()
            requireView().findViewById<RecyclerView>(R.id.podcastList).scrollToPosition(0)
            // The list is scrolled to the top and the adapter detached before the new page is
            // submitted. The submission runs in a coroutine that ends with the view, and the
            // adapter is reattached right away without waiting for it.
            requireView().findViewById<RecyclerView>(R.id.podcastList).adapter = null
            viewLifecycleOwner.lifecycleScope.launch {
                podcastsAdapter.submitData(it)
            }
            requireView().findViewById<RecyclerView>(R.id.podcastList).adapter = podcastsAdapter
        }

        searchViewModel.showsPage.observe(viewLifecycleOwner) {
            requireView().findViewById<LinearLayout>(R.id.topSearchedSectionContainer).gone()
            requireView().findViewById<Group>(R.id.resultsGroup).visible()
            requireView().findViewById<RecyclerView>(R.id.episodesList).scrollToPosition(0)
            // Same detach, submit and reattach sequence as for podcasts, applied to the show list.
            requireView().findViewById<RecyclerView>(R.id.episodesList).adapter = null
            viewLifecycleOwner.lifecycleScope.launch {
                showsAdapter.submitData(it)
            }
            requireView().findViewById<RecyclerView>(R.id.episodesList).adapter = showsAdapter
        }

        searchViewModel.error.observe(viewLifecycleOwner) { errorMessage ->
            errorMessage?.let {
                context?.let { context ->
                    DialogUtils.showErrorDialog(
                        context,
                        it
                    )
                }
            }
        }

        searchViewModel.inProgress.observe(viewLifecycleOwner) { isInProgress ->
            if (isInProgress) {
                requireView().findViewById<TextView>(R.id.noItemsTextHolder).gone()
                requireView().findViewById<Group>(R.id.resultsGroup).gone()
                requireView().findViewById<LinearLayout>(R.id.topSearchedSectionContainer).gone()
                requireView().findViewById<ProgressBar>(R.id.progressView).visible()
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressView).gone()
            }

        }


        searchViewModel.toggleFav.observe(viewLifecycleOwner) { podcastId ->
            favViewModel.toggleFavoritePodcast(podcastId ?: 0)
        }

        searchViewModel.navigateToSignUp.observe(viewLifecycleOwner) {
            // Only a true value opens the sign-up flow, tagged with PARAM set to SIGNUP.
            if (it) {
                val params = Intent(context, ChooseLoginTypeActivity::class.java)
                params.putExtra("PARAM", "SIGNUP")
                startActivity(params)

            }
        }

    }


    /**
     * Three cases: an empty list shows the no-items text only if the search field has text; null
     * always shows it; a non-empty list fills a three-column grid. Example: an empty list with an
     * empty field changes no view.
     */
    private fun fillTopSearchedList(list: List<Show>?) {
        if (list?.isEmpty() == true) {
            if (requireView().findViewById<EditText>(R.id.searchField).text.toString().isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.noItemsTextHolder).visible()
            }
        } else if (list == null) {
            requireView().findViewById<TextView>(R.id.noItemsTextHolder).visible()
        } else {
            requireView().findViewById<TextView>(R.id.noItemsTextHolder).gone()
            requireView().findViewById<LinearLayout>(R.id.topSearchedSectionContainer).visible()
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.topSearchedList)
            recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 3)
            recyclerView.adapter =
                TopSearchedShowsRecyclerAdapter(list, searchViewModel)
        }
    }

    /**
     * Non-Plus users opening a Plus show are sent to onboarding; everyone else gets
     * ShowDetailsFragment with SHOW_ID and FREE_ONLY. The only caller here passes the default of
     * false.
     */
    private fun openShowDetails(showModel: Show, containsOnlyFreePodcasts: Boolean = false) {
        if (showModel.isPoduPLus && !PlusUserUtils.isPlusUser()) {
            context?.let { context ->
                podcastPlusActivityLauncher.launch(
                    PlusOnBoardingActivity.getIntent(
                        context,
                        showModel
                    )
                )
            }
        } else {
            val showDetailsFragment = ShowDetailsFragment()
            val bundle = Bundle()
            bundle.putInt("SHOW_ID", showModel.id)
            bundle.putBoolean("FREE_ONLY", containsOnlyFreePodcasts)
            showDetailsFragment.arguments = bundle
            navigationDelegate.changeFragment(showDetailsFragment, true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing first prevents listeners from stacking across pause and resume cycles.
        // addLoadCallback returns the listener, which is then registered with addLoadStateListener
        // and stored.
        removeCallback()
        showsAdapterCallback = showsAdapter.addLoadCallback(episodeLoadCallback).also { showsAdapter.addLoadStateListener(it) }
        podcastsAdapterCallback = podcastsAdapter.addLoadCallback(pagingLoadCallback).also { podcastsAdapter.addLoadStateListener(it) }
    }

    private fun removeCallback() {
        showsAdapterCallback?.let {
            showsAdapter.removeLoadStateListener(it)
        }
        podcastsAdapterCallback?.let {
            podcastsAdapter.removeLoadStateListener(it)
        }
    }

    override fun onPause() {
        super.onPause()
        removeCallback()
    }

    companion object {
        /**
         * Argument key for a keyword to prefill; checkIfHasKeyword reads it on the first view
         * creation.
         */
        const val INIT_KEYWORD_KEY = "HAS_KEY_WORD"
    }
}
