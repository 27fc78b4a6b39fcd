/*
 * Shows one show in the explore pager and plays its audio clip. The show and its neighbours'
 * titles arrive as arguments, are read in onCreate and are drawn into the inflated layout in
 * onViewCreated. Each onResume prepares the clip in a lazily built ExoPlayer and starts it.
 * onPause stops playback and resets the bar, and onDestroy releases the player and the executor.
 * The fragment listens to its own player: state changes swap the play/pause icon and start or stop
 * a single-thread ticker, which posts progress reads back through a Handler. Listen, subscribe and
 * end-of-clip events go to the host activity when it implements ExploreActionsDelegate.
 */
package com.garrivia.podu.feature.explore

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.visible
import com.garrivia.podu.utils.LogUtils
import com.garrivia.podu.utils.ViewUtil
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Registered as its own Player.Listener in preparePlayer, so playback callbacks arrive in this
 * class.
 */
class ExploreContentFragment : Fragment(), Player.Listener {
    /**
     * Null until onCreate finds arguments; a null show leaves the view unfilled and nothing plays.
     */
    private var displayedShow: Show? = null
    /**
     * Titles of the neighbouring pages, null at either end of the list, which hides the matching
     * label.
     */
    private var hasNextTitle: String? = null
    private var hasPrevTitle: String? = null

    /**
     * Set only when the host activity implements the interface; otherwise listen, subscribe and
     * auto-advance do nothing.
     */
    private var exploreActionsDelegate : ExploreActionsDelegate? = null
    /**
     * Built on first access, which is the first onResume, because requireContext needs an attached
     * fragment; extension renderers are enabled.
     */
    private val exoPlayer: SimpleExoPlayer by lazy {
        val renderersFactory = DefaultRenderersFactory(requireContext())
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        SimpleExoPlayer.Builder(requireContext(), renderersFactory).build()
    }
    /**
     * Lazy for the same reason; the string is passed as the user agent for requests.
     */
    private val dataSourceFactory: DefaultDataSourceFactory by lazy {
        DefaultDataSourceFactory(
            requireContext(), "Podu_explore"
        )
    }
    /**
     * Handler() binds to the looper of the thread that builds the fragment; executor ticks are
     * posted here so the progress bar is touched on that thread.
     */
    private val mHandler = Handler()
    //the task that will be run periodically to schedule progress updates
    private var mScheduleFuture: ScheduledFuture<*>? = null
    //used to update the seek bar at regular intervals
    private val mExecutorService: ScheduledExecutorService = Executors
        .newSingleThreadScheduledExecutor()

    //used to update the progress bar
    private val mUpdateProgressTask = Runnable {
            val progressBar = requireView().findViewById<ProgressBar>(R.id.exploreProgressBar)
            // currentPosition is in milliseconds, the same unit as the max set from duration in
            // the READY branch.
            progressBar?.progress = exoPlayer.currentPosition.toInt()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the fields stay null, so initViews is skipped and onResume plays
        // nothing.
        this.let { fragment ->
            if (fragment.arguments != null) {
                displayedShow =
                    fragment.requireArguments().getParcelable(DISPLAYED_SHOW_KEY) as? Show
                hasNextTitle = fragment.requireArguments().getString(HAS_NEXT_SHOW)
                hasPrevTitle = fragment.requireArguments().getString(HAS_PREV_SHOW)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_explore_content, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is checked, not required, so a host without the interface still shows the page.
        if (context is ExploreActionsDelegate) exploreActionsDelegate = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        displayedShow?.let {
            initViews(it, hasNextTitle,hasPrevTitle)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this page prepares the clip again.
        playShowAudioClip(displayedShow)
    }

    private fun playShowAudioClip(displayedShow: Show?) {
        displayedShow?.also {
            preparePlayer(it.explorePodcastUrl ?: "")
            // Playback begins once the player reaches READY, which the listener sees as READY with
            // playWhenReady set.
            exoPlayer.playWhenReady = true
        }
    }

    /**
     * ProgressiveMediaSource reads the URL as a single media file through the data source factory.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(uri))
    }

    private fun preparePlayer(audioClipUrl: String) {
        val uri = Uri.parse(audioClipUrl)
        val mediaSource: MediaSource = buildMediaSource(uri)

        // Hands the source to the player and starts loading; state changes then reach
        // onPlayerStateChanged through the listener added next.
        exoPlayer.prepare(mediaSource)
        exoPlayer.addListener(this)
    }

    private fun releasePlayer() {
        exoPlayer.release()
    }


    /**
     * Needs the view, since every lookup goes through requireView; a null neighbour title sets
     * that label to gone so it takes no space.
     */
    fun initViews(show: Show, hasNextTitle: String?, hasPrevTitle: String?) {
        requireView().findViewById<TextView>(R.id.tvTitle).text = show.title
        requireView().findViewById<ImageView>(R.id.ivCover)
            .loadImageFromUrl(show.coverMobileImgUrl)
        requireView().findViewById<TextView>(R.id.tvDescription).text = show.description
        // Must follow setting the text, since the listener it adds measures the laid-out
        // description.
        setDescription()
        if (hasNextTitle != null) {
            requireView().findViewById<TextView>(R.id.tvNextTitle).visible()
            requireView().findViewById<TextView>(R.id.tvNextTitle).text = hasNextTitle
        } else requireView().findViewById<TextView>(R.id.tvNextTitle).gone()
        if (hasPrevTitle != null) {
            requireView().findViewById<TextView>(R.id.tvPrevTitle).visible()
            requireView().findViewById<TextView>(R.id.tvPrevTitle).text = hasPrevTitle
        } else requireView().findViewById<TextView>(R.id.tvPrevTitle).gone()

        requireView().findViewById<LinearLayout>(R.id.btnListenContainer).setOnClickListener {
            exploreActionsDelegate?.listenToShow(show)
        }
        // Redraws with the inverse of the stored status before the host is told, so the label
        // flips at once: an unsubscribed show reads Subscribed right after the tap.
        requireView().findViewById<LinearLayout>(R.id.btnSubContainer).setOnClickListener {
            val btnSubscribe = requireView().findViewById<LinearLayout>(R.id.btnSubContainer)
            drawSubscribeBtn(btnSubscribe, !PoduApplication.checkSubStatus(show.id))
            exploreActionsDelegate?.subscribeToShow(show)
        }

        // The initial state is drawn from the stored status when the page is built.
        val btnSubscribe = requireView().findViewById<LinearLayout>(R.id.btnSubContainer)
        drawSubscribeBtn(btnSubscribe, PoduApplication.checkSubStatus(show.id))
    }

    /**
     * Caps the description at the whole lines that fit its laid-out height: a 300 px view with 40
     * px lines gets 300 / 40 = 7 lines.
     */
    private fun setDescription() {
        val obs: ViewTreeObserver? = requireView().findViewById<TextView>(R.id.tvDescription)?.viewTreeObserver
        // Height is known only after layout, hence the listener; it removes itself after the first
        // measurement so later layouts don't recompute.
        obs?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (requireView().findViewById<TextView>(R.id.tvDescription) != null) {
                    // From API 28 the height of the first line's bounds is used; below that, the
                    // TextView's lineHeight.
                    val lineHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val bounds = Rect()
                        requireView().findViewById<TextView>(R.id.tvDescription).getLineBounds(0, bounds)
                        bounds.bottom - bounds.top
                    } else {
                        requireView().findViewById<TextView>(R.id.tvDescription).lineHeight
                    }
                    val textViewHeight: Int = requireView().findViewById<TextView>(R.id.tvDescription).height
                    val lineCount = textViewHeight / lineHeight
                    requireView().findViewById<TextView>(R.id.tvDescription).maxLines = lineCount

                    requireView().findViewById<TextView>(R.id.tvDescription).viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                }
            }
        })
    }

    /**
     * True shows the subscribed label with the checkbox icon, false the subscribe label with the
     * plus icon; either way the icon is resized to 12 dp square.
     */
    private fun drawSubscribeBtn(
        btnSubContainer: LinearLayout,
        subStatus: Boolean
    ) {
        if (subStatus) {
            btnSubContainer.findViewById<TextView>(R.id.tvState).setText(R.string.str_state_subscribed)
            btnSubContainer.findViewById<ImageView>(R.id.ivFavState).setImageResource(R.drawable.checkbox)
        } else {
            btnSubContainer.findViewById<TextView>(R.id.tvState).setText(R.string.str_state_subscribe)
            btnSubContainer.findViewById<ImageView>(R.id.ivFavState).setImageResource(R.drawable.plus)
        }
        btnSubContainer.findViewById<ImageView>(R.id.ivFavState).layoutParams.height =
            ViewUtil.dpToPx(12)
        btnSubContainer.findViewById<ImageView>(R.id.ivFavState).layoutParams.width =
            ViewUtil.dpToPx(12)
    }

    /**
     * Leaves the player prepared and only stops playback; the zeroed bar and hidden toggle stay
     * that way until a later READY shows the toggle again.
     */
    override fun onPause() {
        super.onPause()
        exoPlayer.playWhenReady = false
        val progressBar = requireView().findViewById<ProgressBar>(R.id.exploreProgressBar)
        progressBar?.progress = 0
        val toggleBtn = requireView().findViewById<ImageView>(R.id.podcastToggleBtn)
        toggleBtn?.gone()
        stopSeekBarUpdate()
    }

    /**
     * Runs after the view is gone; once the executor is shut down, scheduleSeekBarUpdate schedules
     * nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
        mExecutorService.shutdown()
    }

    /**
     * Playback errors are only logged under the EXPLORE tag; the page is not changed here.
     */
    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        LogUtils.log("EXPLORE", error.localizedMessage ?: "")
    }

    /**
     * IDLE and BUFFERING show the play icon and stop ticks. READY sizes the bar and starts ticks
     * only if playback is wanted. ENDED while playback is wanted asks the host to move to the next
     * show; leaving the page sets playWhenReady false and reports ENDED again, which is not acted on.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // The player outlives the view, so a change reported while there is no view is skipped.
        if (view == null) return
        when (playbackState) {
            Player.STATE_IDLE, Player.STATE_BUFFERING -> pausePlayingAudioClip()
            Player.STATE_READY -> {
                val togglePlayerBtn = requireView().findViewById<ImageView>(R.id.podcastToggleBtn)

                togglePlayerBtn.visible()

                val seekBar = requireView().findViewById<ProgressBar>(R.id.exploreProgressBar)
                // Duration is in milliseconds, so the bar's units match currentPosition in the
                // ticker.
                seekBar.max = exoPlayer.duration.toInt()
                if (playWhenReady) {
                    scheduleSeekBarUpdate()
                    togglePlayerButton(true)
                } else {
                    pausePlayingAudioClip()
                }
            }
            Player.STATE_ENDED -> if (playWhenReady) exploreActionsDelegate?.navigateToNext()
        }
    }

    /**
     * Shared by IDLE, BUFFERING and READY without playback: stop the ticker and show the play
     * icon.
     */
    private fun pausePlayingAudioClip() {
        stopSeekBarUpdate()
        togglePlayerButton(false)
    }

    /**
     * The click handlers only flip playWhenReady; the icon changes when the resulting state
     * callback calls back in. Tapping pause gives READY with playWhenReady false, then
     * togglePlayerButton(false).
     */
    private fun togglePlayerButton(isPlaying: Boolean) {
        if (isPlaying) {
            requireView().findViewById<ImageView>(R.id.podcastToggleBtn)
                .setImageResource(R.drawable.pause1)
            requireView().findViewById<ImageView>(R.id.podcastToggleBtn)
                .setOnClickListener {
                    exoPlayer.playWhenReady = false
                }
        } else {
            requireView().findViewById<ImageView>(R.id.podcastToggleBtn)
                .setImageResource(R.drawable.play1)
            requireView().findViewById<ImageView>(R.id.podcastToggleBtn)
                .setOnClickListener {
                    exoPlayer.playWhenReady = true
                }
        }
    }

    /**
     * Cancels any earlier ticker first, so at most one runs: first tick after 100 ms, then every
     * 1000 ms. The shutdown check skips scheduling after onDestroy, when the executor would reject
     * new tasks.
     */
    private fun scheduleSeekBarUpdate() {
        stopSeekBarUpdate()
        if (!mExecutorService.isShutdown) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(object : Runnable {
                override fun run() {
                    mHandler.post(mUpdateProgressTask)
                }
            }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS
            )
        }
    }

    private fun stopSeekBarUpdate() {
        // cancel(false) lets a tick already running finish, so one more progress update may still
        // be posted.
        mScheduleFuture?.cancel(false)
    }

    companion object {
        private const val PROGRESS_UPDATE_INITIAL_INTERVAL = 100L
        private const val PROGRESS_UPDATE_INTERVAL = 1000L
        private const val DISPLAYED_SHOW_KEY = "DISPLAYED_SHOW_KEY"
        private const val HAS_NEXT_SHOW = "HAS_NEXT_SHOW"
        private const val HAS_PREV_SHOW = "HAS_PREV_SHOW"

        /**
         * Bundles the show as a Parcelable and the neighbour titles as strings, null included, for
         * onCreate to read back; arguments survive fragment recreation.
         */
        fun newInstance(displayedShow: Show, hasNextTitle: String?, hasPrevTitle: String?): ExploreContentFragment {
            return ExploreContentFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(DISPLAYED_SHOW_KEY, displayedShow)
                    putString(HAS_NEXT_SHOW, hasNextTitle)
                    putString(HAS_PREV_SHOW, hasPrevTitle)
                }
            }
        }
    }
}
