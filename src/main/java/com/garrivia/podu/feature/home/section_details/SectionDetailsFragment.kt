/*
 * Shows one home section: a title and a vertical list of its podcasts, both read from the fragment
 * arguments that newInstance packs. The hosting activity must implement NavigationDelegate, which
 * onAttach stores. Tapping a podcast sets PlayerManager's current playlist from the remaining
 * podcasts and then asks the delegate to play. The back arrow pops the activity's fragment back
 * stack.
 */
package com.garrivia.podu.feature.home.section_details

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.utils.getRemainingOfPodcasts

class SectionDetailsFragment : Fragment() {

    private lateinit var navigationDelegate: NavigationDelegate
    private var podcasts: List<Podcast>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_section_details, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement NavigationDelegate, this rethrows with a message naming
        // the context.
        try {
            navigationDelegate = context as NavigationDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " Must implement NavigationDelegate")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // This is null when arguments or the list are missing, and the adapter then gets an empty
        // list.
        podcasts = arguments?.getParcelableArrayList(PODCASTS_KEY)
        requireView().findViewById<TextView>(R.id.tvSectionTitle).text = arguments?.getString(TITLE_KEY)
        requireView().findViewById<RecyclerView>(R.id.rvPodcastsInSection).apply {
            layoutManager = LinearLayoutManager(
                requireContext(), RecyclerView.VERTICAL, false
            )
            // The plus state is read once here, so the ad row does not change until the views are
            // built again.
            adapter = PodcastsInSectionRecyclerAdapter(podcasts ?: arrayListOf(), PlusUserUtils.isPlusUser(), clickAction = {podcast->
                val remainingOfPodcasts = podcasts?.let { podcasts ->
                    podcasts.getRemainingOfPodcasts(podcast)
                } ?: arrayListOf()
                PlayerManager.listOfCurrentPlaylistPodcastsPlaying = remainingOfPodcasts.toMutableList()
                navigationDelegate.playPodcast(podcast)
            })
        }

        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }
    }

    companion object {
        private const val PODCASTS_KEY = "PODCASTS_KEY"
        private const val TITLE_KEY = "TITLE_KEY"
        /**
         * Fragment arguments survive recreation, so the title and podcasts are kept there rather
         * than passed into fields.
         */
        fun newInstance(title: String, podcasts: ArrayList<Podcast>): SectionDetailsFragment {
            return SectionDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE_KEY, title)
                    putParcelableArrayList(PODCASTS_KEY, podcasts)
                }
            }
        }
    }

}
