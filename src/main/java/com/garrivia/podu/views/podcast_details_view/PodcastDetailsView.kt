/*
 * Shows the full player screen for one podcast episode and forwards every user action to a host
 * that implements PodcastPlayerActionsDelegate. initView binds an episode and wires the controls.
 * After that, the player pushes state in through updateProgressValue, updateToggleBtnRes,
 * changeSubResource and changeDownloadStateResource. playAdvertisement locks the controls and
 * swaps the seek bar into a countdown, and only a later initView or refreshViews restores them. A
 * toggle animates between the square cover and the description panel, using heights that
 * setInitialHeightValues must capture while both containers are still at their laid-out size.
 */
package com.garrivia.podu.views.podcast_details_view

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.my_library.downloads.DownloadsViewModel
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.utils.Constants
import com.garrivia.podu.utils.LangUtils
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.SlideAnimation
import com.garrivia.podu.utils.convertNumbersToArabic
import com.garrivia.podu.utils.getString
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.invisible
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.openWebPage
import com.garrivia.podu.utils.secondsToTime
import com.garrivia.podu.utils.setOnSafeClickListener
import com.garrivia.podu.utils.timeToSeconds
import com.garrivia.podu.utils.visible
import com.garrivia.podu.views.bottom_sheets.PlayerExtraActionsBottomSheet
import com.garrivia.podu.views.bottom_sheets.queue_sheet.PodcastsQueueBottomSheet

import kotlinx.android.synthetic.main.view_podcast_details.view.*

import kotlin.math.roundToInt

/**
 * The context passed in must implement PodcastPlayerActionsDelegate, because init casts it; the
 * queue and more-actions sheets further require it to be a NavigationActivity.
 */
class PodcastDetailsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Set to true by the go-to-description button and back to false by the go-to-normal button.
     */
    private var isDescriptionShown: Boolean = false
    private lateinit var mDownloadsViewModel: DownloadsViewModel
    /**
     * Countdown shown during an advertisement. It is cancelled on every initView and before a new
     * ad starts, so that a stale onTick cannot keep overwriting podcastLengthText.
     */
    private var timer: CountDownTimer? = null
    /**
     * Only the public initView writes this, so refreshViews keeps whatever value the last explicit
     * bind set.
     */
    private var isFreeEpisode: Boolean = false
    var podcastDetailsActionsDelegate: PodcastPlayerActionsDelegate

    init {
        inflate(context, R.layout.view_podcast_details, this)

        try {
            // Any context that does not implement the interface fails here with a
            // ClassCastException that names the context.
            podcastDetailsActionsDelegate = context as PodcastPlayerActionsDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$context Must implement PodcastPlayerActionsDelegate")
        }

        // Wired at inflation so the back button works even before the first initView call.
        backBtn.setOnClickListener {
            podcastDetailsActionsDelegate.closeDetailsView()
        }
    }

    /**
     * isFreeEpisode defaults to false, so a caller that omits it clears any earlier true value.
     */
    fun initView(podcast: Podcast?, downloadsViewModel: DownloadsViewModel, isFreeEpisode : Boolean = false) {
        this.isFreeEpisode = isFreeEpisode
        initView(podcast,downloadsViewModel)
    }

    /**
     * Shared rebind body, also reached from refreshViews; it re-registers every listener so that
     * each closure captures the newly bound podcast.
     */
    private fun initView(podcast: Podcast?, downloadsViewModel: DownloadsViewModel) {
        // Stops any running ad countdown before normal playback UI is restored below.
        timer?.cancel()
        this.mDownloadsViewModel = downloadsViewModel
        backBtn.setOnClickListener {
            podcastDetailsActionsDelegate.closeDetailsView()
        }
        textView2.setOnClickListener {
            podcastDetailsActionsDelegate.closeDetailsView()
        }
        showTitle.text = podcast?.show?.title?.convertNumbersToArabic()
        episodeTitle.text = podcast?.title?.convertNumbersToArabic()
        // Falls back to the show's image when the episode has no profilePicExtension, whether it
        // is null or blank.
        podcastCover.loadImageFromUrl(
            if (podcast?.profilePicExtension.isNullOrBlank()) {
                podcast?.show?.profileImgUrl
            } else {
                podcast?.profileImgUrl
            }
        )

        podcastCover.setOnClickListener {
            // A missing show id is sent as 0.
            podcastDetailsActionsDelegate.openShowDetails(podcast?.show?.id ?: 0, isFreeEpisode)
        }


        // Sets the subscribe icon from the subscription status as it is reported now.
        changeSubResource(podcast?.show?.id ?: 0)

        subscribeToShowBtn.setOnClickListener {
            if (SharedPref.hasUserLoggedIn()) {
                podcastDetailsActionsDelegate.subscribeToShow(podcast?.show?.id ?: 0)
                // The icon shown is the opposite of the status PoduApplication reports at the
                // moment of the tap. For example, a show reported as not subscribed gets
                // thumb_subs right after the tap.
                changeSubResourceReverse(podcast?.show?.id ?: 0)
            } else {
                navigateToSignUp()
            }
        }

        // Opens the queue sheet for the episode bound at the time of this initView.
        queueContainer.setOnClickListener {
            showQueueBottomSheet(podcast)
        }

        shareBtn.setOnSafeClickListener {
            podcastDetailsActionsDelegate.sharePodcast(podcast!!.show, podcast)
        }
        sleepPodcastBtn.setOnClickListener {
            handlePodcastTimerDialog()
        }

        // Re-enabled here because playAdvertisement disables the bar and removes its listener.
        podcastProgressBar.isEnabled = true
        podcastProgressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // A seek is sent only when the finger lifts; intermediate progress changes are
            // ignored. The label and bar are then refreshed from the same value.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                podcastDetailsActionsDelegate.seekToPosition(seekBar?.progress ?: 0)
                updateProgressValue(seekBar?.progress ?: 0, podcast)
            }

        })

        // Restores the normal progress drawable that playAdvertisement swaps out.
        podcastProgressBar.progressDrawable =
            ContextCompat.getDrawable(context, R.drawable.podcast_details_progress_bg)
        // The length label stays hidden until updateProgressValue receives a nonzero position.
        podcastLengthText.invisible()
        progressCurrentText.visible()
        // The start position comes from the streaming manager's last seek if it is non-null and
        // nonzero. Otherwise it comes from the episode's stored listened duration, or else 0. For
        // example, a last seek of 0 and a listened duration of 45000 gives 45000.
        updateProgressValue(
            PlayerManager.singleStreamingManager?.lastSeekPosition().let {
            if (it != null && it != 0) {
                it
            }else{
                podcast?.durationListenedInMillis?.toInt()
            }
        }?:0,podcast)

        // These controls are disabled by playAdvertisement; each bind turns them back on.
        prevPodcast.isEnabled = true
        nextPodcast.isEnabled = true
        togglePlayBtn.isEnabled = true


        // In Arabic the skip icons use their _ar drawable variants.
        if (LangUtils.getCurrentLang() != LangUtils.LanguageType.Arabic) {
            nextSecondsPodcast.setImageResource(R.drawable.ic_replay_30_white_24dp)
        } else {
            nextSecondsPodcast.setImageResource(R.drawable.ic_replay_30_white_24dp_ar)
        }
        nextSecondsPodcast.isEnabled = true

        if (LangUtils.getCurrentLang() != LangUtils.LanguageType.Arabic) {
            prevSecondsPodcast.setImageResource(R.drawable.ic_replay_10_white_24dp)
        } else {
            prevSecondsPodcast.setImageResource(R.drawable.ic_replay_10_white_24dp_ar)
        }
        prevSecondsPodcast.isEnabled = true

        // resources have defined colors (transparent for enabled), black for disabled
        prevPodcast.setColorFilter(android.R.color.transparent)

        // After moving back in the queue, the next button's availability is re-evaluated.
        prevPodcast.setOnClickListener {
            podcastDetailsActionsDelegate.playPrev()
            checkPrevNextBtnStates()
        }

        togglePlayBtn.setOnClickListener {
            podcastDetailsActionsDelegate.toggleCurrent()
        }

        nextSecondsPodcast.setOnClickListener {
            podcastDetailsActionsDelegate.nextSecondsPodcast()
        }

        prevSecondsPodcast.setOnClickListener {
            podcastDetailsActionsDelegate.prevSecondsPodcast()
        }

        // Sets up the description toggle, the speed dialog and the more-actions sheet.
        addTheDescriptionViewsBehaviour(podcast)
        handleThePlaybackOptions()
        handleMoreActions(podcast)

        // On a null podcast this whole block is skipped, so the download icon and link button keep
        // their previous state.
        podcast?.let {
            // The download action captures the bound podcast, not whatever the player holds at tap
            // time.
            downloadBtn.setIconState(it.getRealDownloadState(),{
                mDownloadsViewModel.downloadPodcast(it)
            })
            // The episode's own link takes precedence, then the show's link; the button is hidden
            // only when neither exists.
            podcast.hyperLink?.let { hyperlink ->
                ivHyperLink.visible()
                ivHyperLink.setOnSafeClickListener {
                    context?.openWebPage(hyperlink)
                }} ?: podcast.show?.hyperLink?.let { hyperlink ->
                ivHyperLink.visible()
                ivHyperLink.setOnSafeClickListener {
                    context?.openWebPage(hyperlink)
                }
            }?: run {
                ivHyperLink.gone()
            }
        }
    }

    /**
     * The queue may have changed while the view was hidden, so the next button is rechecked each
     * time it becomes visible.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            checkPrevNextBtnStates()
        }
    }

    /**
     * The sheet's completion callback rechecks the next button, since picking from the queue
     * changes what follows.
     */
    private fun showQueueBottomSheet(podcast: Podcast?) {
        val queueBottomSheet =
            PodcastsQueueBottomSheet(
                podcast,
                podcastDetailsActionsDelegate
            ) {
                checkPrevNextBtnStates()
            }
        queueBottomSheet.show(
            (context as NavigationActivity).supportFragmentManager,
            "Podcasts Queue"
        )
    }

    private fun showMoreActionsBottomSheet(podcast: Podcast?) {
        val moreActionsBottomSheet =
            PlayerExtraActionsBottomSheet(
                podcast,
                podcastDetailsActionsDelegate
            )
        moreActionsBottomSheet.show(
            (context as NavigationActivity).supportFragmentManager,
            "Podcasts More actions"
        )
    }

    private fun handleMoreActions(podcast: Podcast?) {
        moreActionsBtn.setOnClickListener {
            showMoreActionsBottomSheet(podcast)
        }
    }

    /**
     * The label is always set, but the speed dialog is attached only on API 23 and above; on older
     * versions the button has no click action.
     */
    private fun handleThePlaybackOptions() {
        playSpeedBtn.text = getSpeedText()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playSpeedBtn.setOnClickListener {
                val dialog = Dialog(context)
                dialog.setContentView(R.layout.layout_playback_dialog)
                dialog.findViewById<SeekBar>(R.id.speedSeekBar).setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {

                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {

                    }

                    // If seekBar is null, the speed resolves to 1.0 both in storage and in the
                    // delegate call.
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        // speed = 0.5 + progress * 0.05
                        val mPlayBackSpeed = seekBar?.progress?.times(Constants.STEP_SPEED_VALUE)?.plus(Constants.STARTING_SPEED_VALUE)
                        // The speed is saved before the labels are built, so later calls to
                        // getSpeedText() without an argument read the same value.
                        SharedPref.saveFloatToSharedPrefs(
                            Constants.USER_PLAYBACK_SPEED_KEY,
                            mPlayBackSpeed ?: 1.0F
                        )
                        val localText = getSpeedText(mPlayBackSpeed)
                        dialog.findViewById<TextView>(R.id.speedValueText).text = localText
                        playSpeedBtn.text = localText
                        podcastDetailsActionsDelegate.updatePlaybackSpeed(mPlayBackSpeed?: 1.0F)
                    }

                })
                // The dialog opens showing the saved speed.
                dialog.findViewById<TextView>(R.id.speedValueText).text = getSpeedText()
                // Inverse of the speed mapping: 1.0 → (1.0 - 0.5) / 0.05 = 10. Rounded, as float
                // error leaves e.g. 0.7 just under 4.
                val progress = ((SharedPref.getFloatFromSharedPrefs(Constants.USER_PLAYBACK_SPEED_KEY) - Constants.STARTING_SPEED_VALUE) / Constants.STEP_SPEED_VALUE).roundToInt()
                // Setting progress from code triggers only the empty onProgressChanged, so nothing
                // is saved until the user releases the thumb.
                dialog.findViewById<SeekBar>(R.id.speedSeekBar).progress = progress
                dialog.makeSizeFullWidth()
                dialog.show()
            }
        }
    }

    /**
     * Exactly 1.0 and 2.0 print as whole numbers, for example "2x". The listed tenths print with
     * one decimal, for example 1.5 gives "1.5x". Anything else prints with two decimals, for
     * example 1.25 gives "1.25x". The checks use exact float equality, so only values equal to
     * these literals get the one-decimal form. With no argument, the saved speed is used.
     */
    fun getSpeedText(mPlayBackSpeed : Float? = null): String {
        val localSpeed =
            mPlayBackSpeed ?: SharedPref.getFloatFromSharedPrefs(Constants.USER_PLAYBACK_SPEED_KEY)
        return when {
            localSpeed == 1.0F || localSpeed == 2.0F -> {
                "%dx".format(localSpeed.roundToInt())
            }
            localSpeed == 0.5F || localSpeed == 0.6F || localSpeed == 0.7F || localSpeed == 0.8F || localSpeed == 0.9F ||
            localSpeed == 1.1F || localSpeed == 1.2F || localSpeed == 1.3F || localSpeed == 1.4F || localSpeed == 1.5F ||
            localSpeed == 1.6F || localSpeed == 1.7F || localSpeed == 1.8F || localSpeed == 1.9F -> {
                    "%.1fx".format(localSpeed)
                }
            else -> {
                "%.2fx".format(localSpeed)
            }
        }
    }


    /**
     * The chosen duration lives in a local variable and reaches the player only when the dialog is
     * dismissed.
     */
    private fun handlePodcastTimerDialog() {
        var sleepDuration : Int? = null
        val sleepDialog = Dialog(context).apply {
            setContentView(R.layout.layout_sleep_podcast_dialog)
            findViewById<RadioGroup>(R.id.sleepOptionsGroup).setOnCheckedChangeListener { _, checkedId ->
                val selectedOption = findViewById<RadioButton>(checkedId)
                findViewById<TextView>(R.id.tvSelectedDuration).text = selectedOption.text
                // Each option's tag must be a String. A tag that is not a valid integer yields
                // null, so dismissing schedules nothing.
                sleepDuration = (selectedOption.tag as String).toIntOrNull()
            }
        }

        // Schedule the sleep timer with the chosen option once the dialog closes
        sleepDialog.setOnDismissListener {
            // The delayed pre-check below also fires the group's checked-change listener.
            // Dismissing without a new choice therefore schedules the already-selected option
            // again.
            sleepDuration?.let {
                PlayerManager.scheduleSleepTimer(
                    it
                )
            }
        }

        sleepDialog.makeSizeFullWidth()
        sleepDialog.show()

        // Check the currently selected sleep option
        Handler(Looper.getMainLooper()).postDelayed({
            val selectedOption =
                sleepDialog.findViewById<RadioGroup>(R.id.sleepOptionsGroup).findViewWithTag<RadioButton>(PlayerManager.selectedPlayerSleepOption.toString())
            selectedOption?.isChecked = true
        },100)
    }

    /**
     * This requires the dialog to have a window. The transparent background lets the layout's own
     * shape show.
     */
    private fun Dialog.makeSizeFullWidth() {
        val lp = WindowManager.LayoutParams()
        val window = window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Copying first keeps the window's other attributes; only width, height and gravity are
        // overridden.
        lp.copyFrom(window.attributes)

        // This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        window.attributes = lp
    }

    // Store the initial height values
    private var initialCoverContainerHeight: Int? = null
    /**
     * Both heights stay null until setInitialHeightValues runs, and the animations then fall back
     * to measuredHeight.
     */
    private var initialDescriptionContainerHeight: Int? = null

    /**
     * Posting defers each read until after layout, when height is known. This should run while
     * both containers are at their normal size, before any toggle.
     */
    fun setInitialHeightValues() {
        // Read the heights once the views have been laid out
        podcastCoverContainer.post {
            initialCoverContainerHeight =
                podcastCoverContainer.height
        }

        podcastDescriptionContainer.post {
            initialDescriptionContainerHeight =
                podcastDescriptionContainer.height
        }
    }

    /**
     * The raised elevation draws the description container and both toggle buttons above the other
     * children during the slide.
     */
    private fun addTheDescriptionViewsBehaviour(podcast: Podcast?) {
        ViewCompat.setTranslationZ(
            podcastDescriptionContainer,
            resources.getDimension(R.dimen._100sdp)
        )
        ViewCompat.setTranslationZ(
            podcastGoToDescriptionBtn,
            resources.getDimension(R.dimen._100sdp)
        )
        podcastGoToDescriptionBtn.setOnClickListener {
            isDescriptionShown = true
            animateToDescription()
        }

        ViewCompat.setTranslationZ(
            podcastGoToNormalBtn,
            resources.getDimension(R.dimen._100sdp)
        )
        podcastGoToNormalBtn.setOnClickListener {
            isDescriptionShown = false
            animateToNormal()
        }
        // A null description shows as empty text.
        descriptionText.text = podcast?.description?:""
    }

    /**
     * The square ratio is dropped first so the explicit height can take effect. The cover then
     * starts at the description's height and position and slides to its initial height. When the
     * slide finishes, the 1:1 ratio is put back.
     */
    private fun animateToNormal() {
        removeAspectConstraint()
        podcastCoverContainer.layoutParams.height = podcastDescriptionContainer.height
        podcastCoverContainer.y = podcastDescriptionContainer.y
        showAllNormalViews()
        // The description is removed before the cover starts growing in its place.
        podcastDescriptionContainer.gone()
        val coverSlideAnimation =
            SlideAnimation(
                podcastCoverContainer, podcastDescriptionContainer.height,
                initialCoverContainerHeight ?: podcastCoverContainer.measuredHeight
            ) {
                addAspectConstraint()
            }
        coverSlideAnimation.interpolator = AccelerateDecelerateInterpolator()
        coverSlideAnimation.duration = 500
        podcastCoverContainer.animation = coverSlideAnimation

        podcastCoverContainer.startAnimation(coverSlideAnimation)
    }

    private fun removeAspectConstraint() {
        val constraints = ConstraintSet()
        constraints.clone(podcastDetailsRoot)
        // An empty ratio string clears the constraint.
        constraints.setDimensionRatio(podcastCoverContainer.id, "")
        constraints.applyTo(podcastDetailsRoot)
    }

    private fun addAspectConstraint() {
        val constraints = ConstraintSet()
        constraints.clone(podcastDetailsRoot)
        constraints.setDimensionRatio(podcastCoverContainer.id, "1:1")
        constraints.applyTo(podcastDetailsRoot)
    }

    /**
     * The description panel starts at the cover's current height and slides to its own initial
     * height, with nothing to do at the end.
     */
    private fun animateToDescription() {
        podcastDescriptionContainer.layoutParams.height = podcastCoverContainer.height
        hideAllNormalViews()
        podcastDescriptionContainer.visible()

        val descriptionSlideAnimation =
            SlideAnimation(
                podcastDescriptionContainer,
                podcastDescriptionContainer.layoutParams.height,
                initialDescriptionContainerHeight
                    ?: podcastDescriptionContainer.measuredHeight
            ) {}
        descriptionSlideAnimation.interpolator = AccelerateDecelerateInterpolator()
        descriptionSlideAnimation.duration = 500
        podcastDescriptionContainer.animation = descriptionSlideAnimation
        podcastDescriptionContainer.startAnimation(descriptionSlideAnimation)
    }

    /**
     * Unlike hiding, this list includes the go-to-description button, so it fades back in.
     */
    private fun showAllNormalViews() {
        podcastCoverContainer.visible()
        val views = listOf(
            showTitle,
            episodeTitle,
            playSpeedBtn,
            sleepPodcastBtn,
            shareBtn,
            subscribeToShowBtn,
            downloadBtn,
            podcastGoToDescriptionBtn
        )
        views.forEach {
            fadeIn(it)
        }
    }

    /**
     * The go-to-description button is removed at once, without a fade, while the other views fade
     * out.
     */
    private fun hideAllNormalViews() {
        podcastCoverContainer.invisible()
        podcastGoToDescriptionBtn.gone()
        val views = listOf(
            showTitle,
            episodeTitle,
            playSpeedBtn,
            sleepPodcastBtn,
            shareBtn,
            downloadBtn,
            subscribeToShowBtn
        )
        views.forEach {
            fadeOut(it)
        }
    }

    /**
     * Making the view visible at the start lets a previously hidden view still animate. It ends
     * invisible, so it keeps its layout space.
     */
    private fun fadeOut(passedView: View) {
        passedView.apply {
            alpha = 1f
            animate()
                .alpha(0f)
                .setDuration(Constants.FADE_DURATION)
                .withStartAction {
                    visible()
                }
                .withEndAction {
                    invisible()
                }
                .start()
        }
    }

    /**
     * The view starts at alpha 0, so it always animates in fully even if it was partly faded.
     */
    private fun fadeIn(passedView: View) {
        passedView.apply {
            alpha = 0f
            animate()
                .alpha(1f)
                .setDuration(Constants.FADE_DURATION)
                .withStartAction {
                    visible()
                }
                .start()
        }
    }

    /**
     * Implemented by the host context. This view calls every member except favoriteAPodcast and
     * playPodcastFromQueue itself, and it passes the delegate to both bottom sheets.
     */
    interface PodcastPlayerActionsDelegate {
        fun toggleCurrent()
        fun nextSecondsPodcast()
        fun prevSecondsPodcast()
        fun closeDetailsView()
        fun playNext()
        fun playPrev()
        fun favoriteAPodcast(podcastId: Int)
        fun subscribeToShow(showId: Int?)
        fun openShowDetails(showId: Int, isFreeEpisode: Boolean)
        fun playPodcastFromQueue(podcast: Podcast)
        fun sharePodcast(show: Show?, podcast: Podcast)
        fun seekToPosition(newPosition: Int)
        fun updatePlaybackSpeed(speed: Float)
    }

    /**
     * This is the mirror of changeSubResource, showing the icon for the opposite status.
     */
    private fun changeSubResourceReverse(showId: Int) {
        if (!PoduApplication.checkSubStatus(showId)) {
            subscribeToShowBtn.setImageResource(R.drawable.thumb_subs)
        } else {
            subscribeToShowBtn.setImageResource(R.drawable.ic_player_unsubscribed)
        }
    }

    fun changeSubResource(showId: Int) {
        if (PoduApplication.checkSubStatus(showId)) {
            subscribeToShowBtn.setImageResource(R.drawable.thumb_subs)
        } else {
            subscribeToShowBtn.setImageResource(R.drawable.ic_player_unsubscribed)
        }
    }

    /**
     * Unlike initView, the click here downloads whatever podcast the player holds at tap time, and
     * it does nothing if there is none.
     */
    fun changeDownloadStateResource(downloadState: Int) {
        downloadBtn.setIconState(downloadState,{
            PlayerManager.getCurrentPodcast?.let { mDownloadsViewModel.downloadPodcast(it) }
        })
    }

    /**
     * With no next podcast the click listener is removed, so taps do nothing. With one, each tap
     * plays the next podcast and re-evaluates, so the last item in the queue disables the button.
     * Only the next button is handled here.
     */
    private fun checkPrevNextBtnStates() {
        if (PlayerManager.hasNextPodcast) {
            nextPodcast.setColorFilter(android.R.color.transparent)
            nextPodcast.setOnClickListener {
                podcastDetailsActionsDelegate.playNext()
                checkPrevNextBtnStates()
            }
        } else {
            nextPodcast.setColorFilter(R.color.black)
            nextPodcast.setOnClickListener(null)
        }
    }


    /**
     * The buffer icon also shows the spinner; any other icon hides it.
     */
    fun updateToggleBtnRes(btnRes: Int) {
        if (btnRes == R.drawable.ic_player_buffer) {
            detailsProgressBuffer.visible()
        } else {
            detailsProgressBuffer.gone()
        }
        togglePlayBtn.setImageResource(btnRes)
    }


    /**
     * The bar and current-time text always update. The maximum and length label are recomputed
     * only outside ads and only for a nonzero position.
     */
    fun updateProgressValue(newProgress: Int, podcast:Podcast?=null) {
        if(!PlayerManager.isAdverPlaying) {
            if(newProgress != 0) {
                updateProgressStates(podcast)
            }
        }
        progressCurrentText.text = newProgress.secondsToTime()
        podcastProgressBar.progress = newProgress
    }

    /**
     * The track duration is used unless it is null, 0 or 1. In that case the episode's
     * audioDuration is converted to seconds and multiplied by 1000, or 0 is used if that is also
     * missing. For example, a track duration of 1 with an audioDuration parsing to 90 gives a
     * maximum of 90000.
     */
    private fun updateProgressStates(podcast: Podcast?) {
        podcastProgressBar.max = PlayerManager.singleStreamingManager?.
        trackDuration?.toInt().let {
            if(it == null || it == 0 || it == 1){
                podcast?.audioDuration?.timeToSeconds()?.times(1000)
            }else{
                it
            }
        }?:0
        podcastLengthText.visible()
        // A track duration of exactly 0 shows the episode's raw audioDuration text. Any other
        // non-null value is formatted. A null value falls through the elvis to audioDuration as
        // well.
        podcastLengthText.text = (PlayerManager.singleStreamingManager?.
        trackDuration.let {
            if (it == 0L) {
                podcast?.audioDuration
            } else {
                it?.secondsToTime()?.convertNumbersToArabic()
            }
        } ?: podcast?.audioDuration)
    }

    /**
     * Rebinds to the player's current podcast and keeps the last isFreeEpisode value.
     */
    fun refreshViews(downloadsViewModel: DownloadsViewModel) {
        initView(PlayerManager.getCurrentPodcast, downloadsViewModel)
    }

    /**
     * This disables every playback control and the seek bar until the next initView. The bar's
     * maximum is the ad duration times 1000, or 0 with no ad.
     */
    fun playAdvertisement(withAdProgress : Int=0) {
        prevPodcast.isEnabled = false
        nextPodcast.isEnabled = false
        togglePlayBtn.isEnabled = false
        nextSecondsPodcast.isEnabled = false
        prevSecondsPodcast.isEnabled = false
        podcastLengthText.visible()
        podcastProgressBar.max = PlayerManager.getCurrentCustomAudioAd?.let { it.duration.toInt() * 1000 }?:0
        timer?.cancel()
        // The countdown runs for the ad duration times 1000, plus 1000, minus withAdProgress,
        // ticking every 1000. For example, a 15 ad with withAdProgress 4000 gives 12000. With no
        // current ad, the total is 0.
        timer = object : CountDownTimer(
            PlayerManager.getCurrentCustomAudioAd?.let { (it.duration.toInt() * 1000).toLong() + 1000 - withAdProgress }?:0L,
            1000
        ){
            override fun onTick(millisUntilFinished: Long) {
                // Each tick rewrites the length label with the advertisement text and the
                // remaining time.
                podcastLengthText.text = "${getString(R.string.advertisement_text)} (${millisUntilFinished.secondsToTime()})"
            }

            override fun onFinish() {
                timer?.cancel()
            }

        }.start()
        podcastProgressBar.progress = 0
        podcastProgressBar.progressDrawable =
            ContextCompat.getDrawable(context, R.drawable.advertisement_progress_bg)
        podcastProgressBar.setOnSeekBarChangeListener(null)
        podcastProgressBar.isEnabled = false
        progressCurrentText.setText(R.string.str_initial_progress)
        progressCurrentText.gone()
        // Passing the pause icon also hides the buffer spinner.
        updateToggleBtnRes(R.drawable.pause)
    }


    /**
     * Opens the login chooser with PARAM set to SIGNUP; it is reached when a logged-out user taps
     * subscribe.
     */
    private fun navigateToSignUp() {
        val signIntent = Intent(context, ChooseLoginTypeActivity::class.java)
        signIntent.putExtra("PARAM", "SIGNUP")
        context.startActivity(signIntent)
    }
}
