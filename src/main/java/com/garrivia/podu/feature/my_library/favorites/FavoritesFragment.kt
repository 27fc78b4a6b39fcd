/*
 * Shows the user's favourite podcasts in a recycler that switches between a two-column grid and a
 * list, driven by page preferences from the base library fragment. The preferences set the layout
 * and ask FavoritesViewModel to load favourites. The view model's LiveData streams then fill the
 * adapter, toggle the progress and empty-state views, and start playback or open shows through the
 * host activity's NavigationDelegate. displayedPodcastIds mirrors the ids last loaded, so
 * favourite changes broadcast through PoduApplication can be applied in place instead of
 * reloading. navigationDelegate is set only in onAttach, so it must run before any navigation
 * callback.
 */
package com.garrivia.podu.feature.my_library.favorites

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.states.UserPageConfigPrefs
import com.garrivia.podu.feature.my_library.BaseLibraryFragment
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.shows.categories.ShowsFragment
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.getRemainingOfPodcasts
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.visible
import kotlinx.android.synthetic.main.fragment_favorites.view.*

class FavoritesFragment : BaseLibraryFragment() {

    private lateinit var navigationDelegate: NavigationDelegate
    private val favViewModel by lazy {
        ViewModelProviders.of(this).get(FavoritesViewModel::class.java)
    }
    private val podcastsRecyclerAdapter by lazy {
        FavoritesRecyclerAdapter(arrayListOf(), favViewModel)
    }

    // Null until the first list arrives. It then holds the loaded ids and shrinks as items are
    // removed by the app-wide favourite update, which decides whether that update is handled
    // locally or by a reload.
    private var displayedPodcastIds: MutableList<Int>? = null

    override fun screenConfigName(): String {
        return "FAVS"
    }

    override fun hasSortingOption(): Boolean {
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Any host that does not implement NavigationDelegate fails here at attach time with a
            // clearer ClassCastException, rather than on the first navigation.
            navigationDelegate = context as NavigationDelegate
        } catch (ex: ClassCastException) {
            throw ClassCastException("$context Must implement NavigationDelegate")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        bindViewModel()
    }

    override fun pageConfigPrefs(userPageConfigPrefs: UserPageConfigPrefs) {
        // A displayType other than 19 or 18 leaves the current layout manager and adapter
        // untouched, but the load below still runs.
        when (userPageConfigPrefs.displayType) {
            19 -> { // GRID MODE
                val rv = requireView().favoritesRecycler
                rv.layoutManager = GridLayoutManager(rv.context, 2)
                rv.adapter = podcastsRecyclerAdapter
                podcastsRecyclerAdapter.setNewDisplayType(19)
                rv.isNestedScrollingEnabled = false
                // The decoration is added only when none exists, so repeated grid preferences do
                // not stack spacing. List mode below removes whatever decoration sits at index 0.
                if (rv.itemDecorationCount == 0)
                    rv.addItemDecoration(PodcastGridItemDecorator())
            }
            18 -> { // LIST MODE
                val rv = requireView().favoritesRecycler
                rv.layoutManager = LinearLayoutManager(rv.context)
                rv.adapter = podcastsRecyclerAdapter
                podcastsRecyclerAdapter.setNewDisplayType(18)
                rv.isNestedScrollingEnabled = false
                if (rv.itemDecorationCount != 0)
                    rv.removeItemDecorationAt(0)
            }
        }

        // The first argument is always false here, and reloadData from the preferences is
        // forwarded unchanged together with the sort type.
        favViewModel.getFavoritePodcasts(false,
            userPageConfigPrefs.sortByType, userPageConfigPrefs.reloadData
        )
    }

    private fun bindViewModel() {

        favViewModel.favorites.observe(this.viewLifecycleOwner, Observer { podcastsList ->
            fillPodcastsList(podcastsList)
        })

        favViewModel.error.observe(this.viewLifecycleOwner, Observer {
            it?.let {
                DialogUtils.showErrorDialog(this.requireContext(), it)
            }
        })

        favViewModel.favError.observe(this.viewLifecycleOwner, Observer { podcastId ->
            podcastsRecyclerAdapter.forceTogglePodcastFavStatus(podcastId)
        })

        favViewModel.favRemoved.observe(this.viewLifecycleOwner, Observer { podcastId ->
            podcastsRecyclerAdapter.removePodcastFromList(podcastId)
        })

        // While loading, the empty-state group is hidden as well. When loading ends, only the
        // recycler is shown again, and fillPodcastsList decides the empty state.
        favViewModel.inProgress.observe(this.viewLifecycleOwner, Observer { isInProgress ->
            if (isInProgress) {
                requireView().noFavGroup.gone()
                requireView().favoritesRecycler.gone()
                requireView().progressView.visible()
            } else {
                requireView().favoritesRecycler.visible()
                requireView().progressView.gone()
            }
        })

        // The playlist is the result of getRemainingOfPodcasts on a copy of the loaded favourites,
        // given the chosen podcast from the pair's second value. It is an empty list if no
        // favourites are loaded. It is stored in PlayerManager before playback starts, and the !!
        // throws if that second value is null.
        favViewModel.playPodcast.observe(this.viewLifecycleOwner, Observer { podcastPairToPlay ->

            val remainingPlayablePodcasts = favViewModel.favorites.value?.toMutableList()
                ?.getRemainingOfPodcasts(podcastPairToPlay.second) ?: arrayListOf()

            PlayerManager.listOfCurrentPlaylistPodcastsPlaying = remainingPlayablePodcasts.toMutableList()
            navigationDelegate.playPodcast(podcastPairToPlay.second!!)
        })

        favViewModel.openPodcastDetails.observe(this.viewLifecycleOwner, Observer {

        })

        favViewModel.openShowDetails.observe(this.viewLifecycleOwner, Observer {
            navigationDelegate.openShowDetails(it)
        })

        // Registered with the view owner like the others, so a recreated view does not add a
        // second one. A favourite changed elsewhere is removed locally if it is on screen;
        // otherwise the list is reloaded with the current sort.
        PoduApplication.updateFavLiveData.observe(this.viewLifecycleOwner, Observer<Int?> {
            // A null id or a null displayedPodcastIds takes the reload branch, which uses the sort
            // type currently held by pageConfigsViewModel.
            if (displayedPodcastIds?.contains(it) == true) {
                // The boolean from removePodcastFromList is read as "the list is now empty". When
                // it is true, the empty state is shown and the page preferences section is hidden.
                if (podcastsRecyclerAdapter.removePodcastFromList(it!!)) {
                    requireView().noFavGroup.visible()
                    controlPagePrefsSection(false)
                } else {
                    requireView().noFavGroup.gone()
                }
                // Dropping the id means a later update for the same podcast, such as adding it
                // back, takes the reload branch.
                displayedPodcastIds?.remove(it)
            } else
                favViewModel.getFavoritePodcasts(
                    false, pageConfigsViewModel.screenPrefs.value?.sortByType
                )

        })
    }

    private fun fillPodcastsList(podcasts: List<Podcast>?) {
        // A null list clears the tracked ids, so every following favourite update reloads.
        displayedPodcastIds = podcasts?.map { it.id }?.toMutableList()

        // A null list is not treated as empty here. The empty group stays hidden and the
        // preferences section shown, while the adapter receives an empty list.
        if (podcasts?.isEmpty() == true) {
            requireView().noFavGroup.visible()
            controlPagePrefsSection(false)
        } else {
            requireView().noFavGroup.gone()
            controlPagePrefsSection(true)
        }
        podcastsRecyclerAdapter.addFavorites(
            podcasts ?: arrayListOf()
        )
    }

    private fun initViews() {
        // The button in the empty state opens ShowsFragment with animation and adds it to the back
        // stack.
        requireView().exploreShowsBtn.setOnClickListener {
            navigationDelegate.changeFragment(
                ShowsFragment(),
                addToBackStack = true,
                withAnimation = true
            )
        }
    }

    override fun pageLayout(): Int = R.layout.fragment_favorites

}
