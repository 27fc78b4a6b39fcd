/*
 * Shows the user's subscribed shows in one RecyclerView, laid out as a list or a two-column grid.
 * The base class passes the saved page preferences to pageConfigPrefs, which sets the layout and
 * asks SubscriptionsViewModel for the shows. bindViewModel then routes the view model's LiveData
 * to the adapter, the progress bar and the empty-state group. It also listens to
 * PoduApplication.updateSubsLiveData for subscription changes made elsewhere. displayedShowsIds
 * links the last loaded list to those outside changes, so each one either removes a row locally or
 * triggers a fresh load.
 */
package com.garrivia.podu.feature.my_library.subsciption

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.data.models.states.UserPageConfigPrefs
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.my_library.BaseLibraryFragment
import com.garrivia.podu.feature.my_library.favorites.PodcastGridItemDecorator
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.show_details.ShowDetailsFragment
import com.garrivia.podu.feature.shows.categories.ShowsFragment
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.visible
import com.garrivia.podu.utils.PlusUserUtils

class SubscriptionsFragment : BaseLibraryFragment() {
    /**
     * Set in onAttach from the host, so every click handler that navigates depends on the fragment
     * being attached first.
     */
    private lateinit var navigationDelegate: NavigationDelegate
    /**
     * Scoped to this fragment and created on first use, which happens when the adapter below is
     * built or when observers are bound.
     */
    private val subsViewModel by lazy {
        ViewModelProviders.of(this)
            .get(SubscriptionsViewModel::class.java)
    }
    /**
     * The view model is also the adapter's actions delegate, so row clicks for subscribe and open
     * reach it directly.
     */
    private val subscriptionsAdapter by lazy { SubscriptionsRecyclerAdapter(actionsDelegate = subsViewModel) }
    /**
     * Holds the ids from the last full load. It is null until fillShowsList first runs, and it is
     * trimmed as rows are removed locally.
     */
    private var displayedShowsIds: MutableList<Int>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement NavigationDelegate fails here at attach time, with a
        // message naming the context, rather than later on a click.
        navigationDelegate = try {
            context as NavigationDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$context Must implement NavigationDelegate")
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        bindViewModel()
    }

    /**
     * Display types other than 18 and 19 leave the RecyclerView untouched, but the fetch below
     * still runs.
     */
    override fun pageConfigPrefs(userPageConfigPrefs: UserPageConfigPrefs) {
        // 18: list display, 19: grid display
        when (userPageConfigPrefs.displayType) {
            18 -> {
                requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).apply {
                    layoutManager = LinearLayoutManager(
                        context
                    )
                    adapter = subscriptionsAdapter
                    subscriptionsAdapter.setNewDisplayType(
                        18
                    )
                    isNestedScrollingEnabled = false
                    // Removes the grid spacing left by an earlier grid setup, so list rows are not
                    // padded.
                    if (itemDecorationCount != 0)
                        removeItemDecorationAt(0)
                }

            }

            19 -> {
                requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).apply {
                    layoutManager = GridLayoutManager(
                        context,
                        2
                    )
                    adapter = subscriptionsAdapter
                    subscriptionsAdapter.setNewDisplayType(
                        19
                    )
                    isNestedScrollingEnabled = false
                    // Added only when none exists, so switching to grid repeatedly does not stack
                    // spacing decorators.
                    if (itemDecorationCount == 0)
                        addItemDecoration(
                            PodcastGridItemDecorator()
                        )
                }
            }
        }
        // Shows the loading state and sorts by the saved preference.
        subsViewModel.getSubscribedShows(isWithLoading = true, sortType = userPageConfigPrefs.sortByType)
    }

    override fun hasSortingOption(): Boolean {
        return false
    }

    override fun screenConfigName(): String {
        return "SUBS"
    }

    override fun pageLayout(): Int {
        return R.layout.fragment_subsciptions
    }

    private fun bindViewModel() {
        subsViewModel.subscriptions.observe(viewLifecycleOwner, { list ->
            fillShowsList(list)
        })

        subsViewModel.error.observe(viewLifecycleOwner, { error ->
            if (error == null) return@observe
            DialogUtils.showErrorDialog(requireContext(), error)
        })

        // A failed subscribe or unsubscribe makes the adapter flip the show's status back. A null
        // id is passed on as 0.
        subsViewModel.subError.observe(viewLifecycleOwner, { showId ->
            subscriptionsAdapter.forceTogglePodcastSubStatus(showId ?: 0)
        })

        subsViewModel.subRemoved.observe(viewLifecycleOwner, { showId ->
            subscriptionsAdapter.removeShowFromList(showId ?: 0)
        })

        // While loading, the empty group is hidden too. When loading ends it stays hidden until
        // fillShowsList decides whether the list is empty.
        subsViewModel.inProgress.observe(viewLifecycleOwner, { inProgress ->
            if (inProgress) {
                requireView().findViewById<Group>(R.id.noSubsGroup).gone()
                requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).gone()
                requireView().findViewById<ProgressBar>(R.id.progressView).visible()
            } else {
                requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).visible()
                requireView().findViewById<ProgressBar>(R.id.progressView).gone()
            }
        })

        subsViewModel.openShowDetails.observe(viewLifecycleOwner, { show ->
            openShowDetails(show.id, show.isPoduPLus && !PlusUserUtils.isPlusUser())
        })

        subsViewModel.navigateToSignUp.observe(viewLifecycleOwner, { navigateToSignUp ->
            if (navigateToSignUp) {
                val signUpIntent = Intent(requireContext(), ChooseLoginTypeActivity::class.java)
                signUpIntent.putExtra("PARAM", "SIGNUP")
                startActivity(signUpIntent)
            }
        })

        // The update carries the id of a show whose subscription changed elsewhere. If that show
        // is on screen, its row is removed; removeShowFromList returns true once the list is
        // empty, which brings up the empty state and hides the preferences section. Any other id
        // means a show may need adding, so the list reloads after 500 ms, without the spinner and
        // with the current sort.
        PoduApplication.updateSubsLiveData.observe(viewLifecycleOwner, { id ->
            if (displayedShowsIds?.contains(id) == true) {
                if (subscriptionsAdapter.removeShowFromList(id!!)) {
                    requireView().findViewById<Group>(R.id.noSubsGroup).visible()
                    controlPagePrefsSection(false)
                } else {
                    requireView().findViewById<Group>(R.id.noSubsGroup).gone()
                }
                // Dropping the id keeps later updates in step. A second update for the same show
                // then triggers a reload instead of another removal.
                displayedShowsIds?.remove(id)
            } else {
                Handler().postDelayed({
                    subsViewModel.getSubscribedShows(
                        false,
                        pageConfigsViewModel.screenPrefs.value?.sortByType
                    )
                }, 500)
            }
        })
    }

    private fun fillShowsList(shows: List<Show>) {
        // Rebuilt from scratch on every load, so it always matches what the adapter is about to
        // show.
        displayedShowsIds = shows.map { it.id }.toMutableList()
        if (shows.isEmpty()) {
            requireView().findViewById<Group>(R.id.noSubsGroup).visible()
            controlPagePrefsSection(false)
        } else {
            requireView().findViewById<Group>(R.id.noSubsGroup).gone()
            controlPagePrefsSection(true)
        }

        // Replaces the adapter's whole list rather than merging into it.
        subscriptionsAdapter.addShows(shows)
    }

    private fun initViews() {
        requireView().findViewById<TextView>(R.id.exploreShowsBtn).setOnClickListener {
            navigationDelegate.changeFragment(ShowsFragment(), true, true)
        }
    }

    /**
     * Passes the id and the free-only flag to ShowDetailsFragment under the keys SHOW_ID and
     * FREE_ONLY.
     */
    private fun openShowDetails(showId: Int, isFreeOnly: Boolean) {
        val fragment = ShowDetailsFragment()

        val fragmentArguments = Bundle()
        fragmentArguments.putInt("SHOW_ID", showId)
        fragmentArguments.putBoolean("FREE_ONLY", isFreeOnly)
        fragment.arguments = fragmentArguments

        navigationDelegate.changeFragment(fragment, true)
    }
}
