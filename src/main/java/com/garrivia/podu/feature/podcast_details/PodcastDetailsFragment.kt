/*
 * Shows one podcast episode's details for the id passed in through newInstance, which onCreate
 * reads from the arguments. onViewCreated asks PodcastDetailsViewModel for the details and binds
 * image, texts, date, duration and the play, download, share and favourite buttons each time its
 * LiveData emits. Playback and sharing go through the host activity, which must implement both
 * delegates. A non-Plus user on a free-episode screen goes to an onboarding activity first, and
 * its result may start playback or close this screen.
 */
package com.garrivia.podu.feature.podcast_details

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.my_library.downloads.DownloadsViewModel
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.newplus.PlusOnBoardingActivity
import com.garrivia.podu.utils.convertNumbersToArabic
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.navigateToSubscriptionFlowOrSignUp
import com.garrivia.podu.utils.setOnSafeClickListener
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.views.podcast_details_view.PodcastDetailsView
import kotlinx.android.synthetic.main.fragment_podcast_details.view.*

class PodcastDetailsFragment : Fragment() {

    // Both delegates are the host activity itself, cast in onAttach before any view callback can
    // use them.
    private lateinit var navigationDelegate: NavigationDelegate
    lateinit var podcastDetailsActionsDelegate: PodcastDetailsView.PodcastPlayerActionsDelegate
    private val podcastDetailsViewModel: PodcastDetailsViewModel by lazy { ViewModelProviders.of(this).get(PodcastDetailsViewModel::class.java) }
    private val mDownloadsViewModel: DownloadsViewModel by lazy { ViewModelProviders.of(this).get(DownloadsViewModel::class.java) }
    // If the argument is missing this stays -1, and that value is still sent to getPodcastDetails.
    private var podcastId = -1
    private var isFreeEpisode = false
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement both interfaces fails here, and the error is rethrown
            // as a ClassCastException, so the fragment cannot attach to it.
            navigationDelegate = context as NavigationDelegate
            podcastDetailsActionsDelegate = context as PodcastDetailsView.PodcastPlayerActionsDelegate
        } catch (e: Exception) {
            throw ClassCastException("$context Must implement NavigationDelegate")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fragment arguments are kept across recreation, so these values come back from the Bundle
        // that newInstance built.
        podcastId = arguments?.getInt(PODCAST_ID, -1) ?: -1
        isFreeEpisode = arguments?.getBoolean(FREE_EPISODE, false) ?: false

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_podcast_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().backImageView.setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        // The request starts on every view creation, and the progress bar stays visible until the
        // observer below receives a podcast.
        podcastDetailsViewModel.getPodcastDetails(podcastId)
        requireView().progressBar.visibility = View.VISIBLE
        podcastDetailsViewModel.podcast.observe(viewLifecycleOwner, Observer {
            changeFavResource(it.id)
            val show = it.show
            // A blank profile picture extension means the show's mobile cover is used instead; if
            // show is null, null is passed to the loader.
            requireView().showImageView.loadImageFromUrl(if (it.profilePicExtension.isNullOrBlank()) show?.coverMobileImgUrl else it.profileImgUrl)
            requireView().showTitleTextView.text = show?.title?.convertNumbersToArabic()
            // The blog content is added after a newline only when the description is non-null;
            // with a null description, desc stays null and the blog is dropped.
            var desc = it.description?.convertNumbersToArabic()
            it.blog_content?.let { blog ->
                desc = desc?.plus("\n")?.plus(blog)
            }
            requireView().descriptionTextView.text = Html.fromHtml(desc)
            requireView().episodeTitleTextView.text = it.title.convertNumbersToArabic()
            // Only the first space-separated piece of publish_date is shown, e.g. "d t" shows "d".
            val date = it.publish_date.split(" ")
            requireView().dateTextView.text = date[0].convertNumbersToArabic()
            requireView().durationTextView.text = it.audioDuration.convertNumbersToArabic()
            requireView().playIconImageView.setOnClickListener {view->
                val isPlusUser = PlusUserUtils.isPlusUser()
                // A non-Plus user on a free-episode screen goes through onboarding instead of
                // direct playback. Onboarding needs the show, so without one nothing opens.
                if (!isPlusUser && isFreeEpisode) {
                    context?.let { context ->
                        val intent: Intent? = show?.let {
                            PlusOnBoardingActivity.getIntent( context, it)
                        }
                        intent?.let { podcastPlusActivityLauncher.launch(it) }
                    }
                } else {
                    // The current playlist is reset to an empty list before the episode is handed
                    // to the host for playback.
                    PlayerManager.listOfCurrentPlaylistPodcastsPlaying = arrayListOf()
                    navigationDelegate.playPodcast(it)
                }
            }
            //downloading
            requireView().downloadBtn.setIconState(it.getRealDownloadState()) {
                mDownloadsViewModel.downloadPodcast(it)
            }

            //sharing
            requireView().shareBtn.setOnSafeClickListener { _ ->
                podcastDetailsActionsDelegate.sharePodcast(it.show, it)
            }
            //favoriting
            requireView().ivFavIcon.setOnClickListener { _ ->
                podcastDetailsActionsDelegate.favoriteAPodcast(it.id)
                // The icon is redrawn after the delegate call by reading the status back from
                // PoduApplication.
                changeFavResource(it.id)
            }

            // A true value sends the activity to the subscription or sign-up flow; false does
            // nothing.
            mDownloadsViewModel.navigateToSubscribeFlow.observe(viewLifecycleOwner, Observer {
                if (it) activity?.navigateToSubscriptionFlowOrSignUp()
            })


            // The details appear and the spinner hides only after a podcast arrives; a failed load
            // leaves the spinner showing.
            requireView().detailsGroup.visibility = View.VISIBLE
            requireView().progressBar.visibility = View.GONE
        })

    }
    companion object{
        /**
         * Stores both values under the keys below so onCreate can read them back.
         */
        fun newInstance(podcastId:Int,isFreeEpisodeOnly: Boolean):PodcastDetailsFragment {
            val fragment = PodcastDetailsFragment()
            val bundle = Bundle()
            bundle.putInt(PODCAST_ID, podcastId)
            bundle.putBoolean(FREE_EPISODE, isFreeEpisodeOnly)
            fragment.arguments = bundle
            return fragment
        }

        private const val PODCAST_ID = "PodcastID"
        private const val FREE_EPISODE = "FreeEpisode"
    }

    // Chooses the selected or unselected favourite icon from the status PoduApplication holds for
    // this id.
    private fun changeFavResource(podcastId: Int) {
        if (PoduApplication.checkFavStatus(podcastId)) {
            requireView().ivFavIcon.setImageResource(R.drawable.ic_player_selected_fav)
        } else {
            requireView().ivFavIcon.setImageResource(R.drawable.ic_player_unselected_fav)
        }
    }

    // Registered while the fragment is being initialized, which registerForActivityResult
    // requires.
    private val podcastPlusActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only an OK result is handled: a returned podcast starts playback with the returned
            // free flag, which defaults to false.
            val podcast: Podcast? = result.data?.getParcelableExtra("PodcastKey")
            val isFree = result.data?.getBooleanExtra("IsFreeEpisode", false) ?: false
            podcast?.let{navigationDelegate.playPodcast(it, isFreeEpisode = isFree)}

            // A returned show pops this screen off the back stack; the two extras are checked
            // separately, so one result can both play and close.
            val show: Show? = result.data?.getParcelableExtra("ShowKey")
            show?.let { parentFragmentManager.popBackStack() }
        }
    }

}
