/*
 * Shows the user's downloaded podcasts in a list or a grid inside the library screen, with data
 * coming from DownloadsViewModel. When pageConfigPrefs receives the display and sort preferences,
 * it sets the RecyclerView layout and asks the view model for data. The LiveData result is then
 * rendered by configAdapter. Row actions go from the adapter straight to the view model as its
 * actions delegate, and the view model's events come back here to start playback, open a show or
 * start the subscription flow through the host activity's NavigationDelegate. The Plus status
 * decides whether the list or an upgrade banner is visible.
 */
package com.garrivia.podu.feature.my_library.downloads

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.UserSubscriptionTypes
import com.garrivia.podu.data.models.states.UserPageConfigPrefs
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.feature.my_library.BaseLibraryFragment
import com.garrivia.podu.feature.my_library.favorites.PodcastGridItemDecorator
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.utils.getRemainingOfPodcasts
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.lifecycleActivity
import com.garrivia.podu.utils.navigateToSubscriptionFlowOrSignUp
import com.garrivia.podu.utils.visible

class DownloadsFragment : BaseLibraryFragment() {

    /**
     * Observers are registered here because they are bound to viewLifecycleOwner, which exists
     * only once the view is created; they stop when the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViewModels()
    }

    /**
     * Scoped to this fragment, so the loaded list and pending events survive configuration
     * changes; it is created on first access.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(DownloadsViewModel::class.java)
    }

    /**
     * The view model doubles as the adapter's actions delegate, so row actions call its
     * EpisodeActionsDelegate methods and come back as the LiveData events observed in
     * bindViewModels.
     */
    private val podcastsAdapter by lazy { DownloadedPodcastRecyclerAdapter(actionsDelegate = viewModel) }

    /**
     * Set in onAttach from the host context and used by the play and show-details observers.
     */
    private lateinit var navigationDelegate: NavigationDelegate

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement NavigationDelegate fails at attach time with a message
        // naming the context, not later at the first navigation.
        try {
            navigationDelegate = context as NavigationDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$context Must implement NavigationDelegate")
        }
    }

    override fun screenConfigName(): String = "DOWNLOAD"

    override fun pageLayout(): Int = R.layout.fragment_downloads

    override fun hasSortingOption(): Boolean = true

    override fun pageConfigPrefs(userPageConfigPrefs: UserPageConfigPrefs) {
        // 18: list display, 19: grid display
        when (userPageConfigPrefs.displayType) {
            // The list case removes the first item decoration, which in this fragment is only ever
            // the PodcastGridItemDecorator added by the grid case, so list rows lose the grid
            // spacing.
            DownloadedPodcastRecyclerAdapter.TYPE_LINEAR -> {
                val rvPodcasts = requireView().findViewById<RecyclerView>(R.id.rvPodcasts)
                rvPodcasts.layoutManager = LinearLayoutManager(rvPodcasts.context)
                rvPodcasts.adapter = podcastsAdapter
                podcastsAdapter.setNewDisplayType(DownloadedPodcastRecyclerAdapter.TYPE_LINEAR)
                rvPodcasts.isNestedScrollingEnabled = false
                if (rvPodcasts.itemDecorationCount != 0)
                    rvPodcasts.removeItemDecorationAt(0)
            }
            DownloadedPodcastRecyclerAdapter.TYPE_GRID -> {
                val rvPodcasts = requireView().findViewById<RecyclerView>(R.id.rvPodcasts)
                // Two columns.
                rvPodcasts.layoutManager = GridLayoutManager(rvPodcasts.context, 2)
                rvPodcasts.adapter = podcastsAdapter
                podcastsAdapter.setNewDisplayType(DownloadedPodcastRecyclerAdapter.TYPE_GRID)
                rvPodcasts.isNestedScrollingEnabled = false
                // Adding only when none exists stops repeated calls, such as choosing grid again
                // or re-sorting, from stacking decorators and multiplying the spacing.
                if (rvPodcasts.itemDecorationCount == 0)
                    rvPodcasts.addItemDecoration(PodcastGridItemDecorator())
            }
        }

        // Runs for either display type; if displayType matches neither constant, the layout stays
        // as it was but data is still requested. With reloadData false the view model only
        // re-sorts the list it already holds.
        viewModel.getDownloadedPodcasts(userPageConfigPrefs.sortByType, userPageConfigPrefs.reloadData)
    }

    private fun bindViewModels() {
        // ERROR shows a dialog and SUCCESS re-renders the list; any other status changes nothing
        // on screen.
        viewModel.downloadedPodcasts.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Resource.Status.ERROR -> {
                    DialogUtils.showErrorDialog(requireContext(), it.messageError)
                }
                Resource.Status.SUCCESS -> {
                    configAdapter(it.data)
                }
                else -> {

                }
            }
        })

        viewModel.playPodcast.observe(viewLifecycleOwner, Observer {
            // The queue is built from the list as currently displayed, so its order follows the
            // chosen sort; if nothing has loaded yet, the queue is empty.
            val downloadedPodcastsResource = viewModel.downloadedPodcasts.value
            var restOfPlaylist = downloadedPodcastsResource?.data?.run {
                this.toMutableList().getRemainingOfPodcasts(it.second)
            } ?: arrayListOf()

            // The queue is assigned before navigation asks for playback, so it is in place when
            // the player starts.
            PlayerManager.listOfCurrentPlaylistPodcastsPlaying = restOfPlaylist.toMutableList()

            navigationDelegate.playPodcast(it.second)
        })

        viewModel.openShowDetails.observe(viewLifecycleOwner, Observer {
            navigationDelegate.openShowDetails(it)
        })

        // Only a true value starts the flow, and nothing happens when lifecycleActivity is null.
        viewModel.navigateToSubscribeFlow.observe(viewLifecycleOwner, Observer {
            if (it) {
                lifecycleActivity?.let { activity ->
                    activity.navigateToSubscriptionFlowOrSignUp()
                }
            }
        })

        // PLUS_ACTIVE and PLUS_INACTIVE both count as Plus and show the list. FREE, any other type
        // and a null status hide the list behind the upgrade banner, which opens the subscription
        // flow when tapped.
        PlusUserUtils.userPlusStatus.observe(viewLifecycleOwner, Observer { subscriptionDetails ->
            when (subscriptionDetails?.userSubscriptionType) {
                UserSubscriptionTypes.PLUS_ACTIVE, UserSubscriptionTypes.PLUS_INACTIVE -> {
                    val plusBannerContainer = requireView().findViewById<ConstraintLayout>(R.id.plusBannerContainer)
                    plusBannerContainer?.gone()
                    val rvPodcasts = requireView().findViewById<RecyclerView>(R.id.rvPodcasts)
                    rvPodcasts.visible()
                }
                else -> {
                    val plusBannerContainer = requireView().findViewById<ConstraintLayout>(R.id.plusBannerContainer)
                    plusBannerContainer?.visible()
                    plusBannerContainer?.setOnClickListener {
                        lifecycleActivity?.let { activity ->
                            activity.navigateToSubscriptionFlowOrSignUp()
                        }
                    }
                    val rvPodcasts = requireView().findViewById<RecyclerView>(R.id.rvPodcasts)
                    rvPodcasts.gone()
                }
            }
        })
    }

    /**
     * The sort and display section is shown only when there is at least one download and the user
     * is not FREE; a missing Plus status counts as FREE. A null list reaches the adapter as an
     * empty one, so the previous items are cleared.
     */
    private fun configAdapter(data: List<Podcast>?) {
        if (!data.isNullOrEmpty()) {
            var userSubscriptionType = PlusUserUtils.userPlusStatus.value?.userSubscriptionType ?: UserSubscriptionTypes.FREE
            controlPagePrefsSection((userSubscriptionType != UserSubscriptionTypes.FREE))
        } else {
            controlPagePrefsSection(false)
        }

        podcastsAdapter.updatePodcasts(data ?: arrayListOf())
    }
}
