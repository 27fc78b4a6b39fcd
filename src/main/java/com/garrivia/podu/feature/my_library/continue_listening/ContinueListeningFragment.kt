/*
 * Shows the user's partly listened podcasts in a list and lets them be played or removed. Podcasts
 * come from ContinueListeningViewModel, while play and subscribe requests from list items arrive
 * through a DownloadsViewModel handed to the adapter. Observers are registered in onViewCreated
 * before the load is started, and each successful result rebuilds the adapter. Playback and
 * navigation go through the hosting activity's NavigationDelegate, which onAttach requires.
 */
package com.garrivia.podu.feature.my_library.continue_listening

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.feature.my_library.downloads.DownloadsViewModel
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.utils.getRemainingOfPodcasts
import com.garrivia.podu.utils.lifecycleActivity
import com.garrivia.podu.utils.navigateToSubscriptionFlowOrSignUp

class ContinueListeningFragment : Fragment() {

    /**
     * Set in onAttach; the host activity must implement NavigationDelegate or the fragment fails
     * at attach time.
     */
    private lateinit var navigationDelegate: NavigationDelegate

    private val viewModel: ContinueListeningViewModel by lazy {
        ViewModelProviders.of(this).get(ContinueListeningViewModel::class.java)
    }

    private val downloadViewModel: DownloadsViewModel by lazy {
        ViewModelProviders.of(this).get(DownloadsViewModel::class.java)
    }

    private var podcastsAdapter: ContinuePodcastsRecyclerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_continue_listening, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            navigationDelegate = context as NavigationDelegate
        } catch (e: ClassCastException) {
            // Rethrown with the context in the message so the failing host is visible in the
            // crash.
            throw ClassCastException("$context Must implement NavigationDelegate")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViewModels()
    }

    private fun bindViewModels() {
        // Errors show a dialog and successes rebuild the list; other statuses are ignored.
        viewModel.listenedPodcasts.observe(viewLifecycleOwner, { response ->
            when (response.status) {
                Resource.Status.ERROR -> {
                    DialogUtils.showErrorDialog(requireContext(), response.messageError)
                }
                Resource.Status.SUCCESS -> {
                    configAdapter(response.data)
                }
                else -> {}
            }
        })

        // Downloads View Model
        downloadViewModel.apply {
            playPodcast.observe(viewLifecycleOwner, { podcastPairToPlay ->
                viewModel.listenedPodcasts.value?.data?.toMutableList()
                    ?.getRemainingOfPodcasts(podcastPairToPlay.second)
                    .also {
                        PlayerManager.listOfCurrentPlaylistPodcastsPlaying = (it ?: ArrayList()).toMutableList()
                    }

                // Playback starts even when no queue could be built; the pair's second item must
                // be non-null here.
                navigationDelegate.playPodcast(podcastPairToPlay.second!!)
            })

            navigateToSubscribeFlow.observe(viewLifecycleOwner, { shouldNavigate ->
                if (shouldNavigate) {
                    lifecycleActivity?.navigateToSubscriptionFlowOrSignUp()
                }
            })
        }

        // Called after all observers are set so the first result is delivered to them.
        viewModel.loadListenedPodcasts()
    }

    private fun configAdapter(data: List<Podcast>?) {
        // Null data leaves the current list untouched.
        data?.let {
            view!!.findViewById<RecyclerView>(R.id.rvPodcasts).apply {
                this.layoutManager = LinearLayoutManager(context)

                // A new adapter is built on every successful load, taking the plus status at that
                // moment; removals are passed by podcast id to the view model.
                podcastsAdapter = ContinuePodcastsRecyclerAdapter(
                    it.toMutableList(),
                    downloadViewModel,
                    PlusUserUtils.isPlusUser(),
                    { podcastId ->
                        viewModel.removeListenedPodcast(podcastId)
                    }
                )

                adapter = podcastsAdapter

                isNestedScrollingEnabled = false

                // The decoration is added only once, since repeated loads reuse the same
                // RecyclerView and would otherwise stack spacing.
                if (itemDecorationCount == 0) {
                    addItemDecoration(ItemTopSpaceDecoration())
                }
            }
        }
    }

}
