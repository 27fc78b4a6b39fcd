/*
 * Binds either a Show or an episode (Podcast) into an inflated card: the title with numbers
 * converted, the cover image, a plus badge and a tap handler. Both initView overloads first size
 * the image width and title text by view type. They then clear the card's background and elevation
 * before filling in content. Show taps go to ShowView.ShowActionsDelegate.openShow, and episode
 * taps go to EpisodeActionsDelegate.playPodcast with the sectionType given at bind time. The
 * layout is inflated in init, so every findViewById here depends on that having run first.
 */
package com.garrivia.podu.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.utils.convertNumbersToArabic
import com.garrivia.podu.utils.loadImageFromUrl

class PodcastView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Attaches view_podcast's children under this view; the ids looked up in both initView
        // overloads and in the sizing helpers come from this layout.
        inflate(context, R.layout.view_podcast, this)
    }

    /**
     * View type codes read by setViewTypeSize; any value other than these three is sized the same
     * as TYPE_BIG.
     */
    companion object {
        const val TYPE_BIG = 1
        const val TYPE_MEDIUM = 2
        const val TYPE_SMALL = 3
    }

    fun initView(show: Show, actionsDelegate: ShowView.ShowActionsDelegate, viewType: Int = TYPE_MEDIUM) {
        // Sizing runs on every bind, so a reused view takes the size of the latest viewType.
        setViewTypeSize(viewType)
        findViewById<CardView>(R.id.rootCard).setCardBackgroundColor(Color.TRANSPARENT)
        findViewById<CardView>(R.id.rootCard).cardElevation = 0.0f
        // GONE rather than INVISIBLE, so the badge takes up no space for a show that is not plus.
        findViewById<TextView>(R.id.plusTextView).visibility =
            if (show.isPoduPLus) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.podcastTitle).text = show.title.convertNumbersToArabic()
        findViewById<ImageView>(R.id.podcastImage).loadImageFromUrl(show.profileImgUrl)
        findViewById<ConstraintLayout>(R.id.podcastRoot).setOnClickListener {
            actionsDelegate.openShow(show)
        }
    }

    /**
     * A null podcast is still bound. The title and image URL both come out null, and a tap does
     * nothing.
     */
    fun initView(podcast: Podcast?, actionsDelegate: EpisodeActionsDelegate, sectionType: Int = -1, viewType: Int = TYPE_MEDIUM) {
        setViewTypeSize(viewType)
        findViewById<CardView>(R.id.rootCard).setCardBackgroundColor(Color.TRANSPARENT)
        findViewById<CardView>(R.id.rootCard).cardElevation = 0.0f
        findViewById<TextView>(R.id.plusTextView).visibility =
            if (podcast?.show?.isPoduPLus == true) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.podcastTitle).text = podcast?.title?.convertNumbersToArabic()
        // Episodes without their own picture fall back to the show's image
        findViewById<ImageView>(R.id.podcastImage).loadImageFromUrl(
            if (podcast?.profilePicExtension.isNullOrBlank()) podcast?.show?.profileImgUrl
            else podcast?.profileImgUrl
        )
        // Setting a listener replaces the one from any earlier bind, so a tap always uses this
        // call's podcast and sectionType.
        findViewById<ConstraintLayout>(R.id.podcastRoot).setOnClickListener {
            podcast?.let { actionsDelegate.playPodcast(it, sectionType) }
        }
    }

    /**
     * Of these callbacks, this view itself calls only playPodcast.
     */
    interface EpisodeActionsDelegate {
        fun playPodcast(podcast: Podcast, sectionType: Int = -1)
        fun openDetails(show: Show)
        fun openPodcastDetails(podcast: Podcast)
        fun downloadPodcast(podcast: Podcast)
        fun favClicked(id: Int?)
        fun removeDownloadedPodcast(podcast: Podcast)
    }

    /**
     * Picks the image width and title size together. For example, TYPE_SMALL gives the _105sdp
     * dimension in pixels, truncated to Int, and 9sp text. Dimensions are read through the
     * application's base context, not this view's own context.
     */
    private fun setViewTypeSize(viewType: Int) {
        when (viewType) {
            TYPE_BIG -> {
                setViewsWidth(PoduApplication.app.baseContext.resources.getDimension(R.dimen._125sdp).toInt())
                findViewById<TextView>(R.id.podcastTitle).setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    12f
                )
            }
            TYPE_MEDIUM -> {
                setViewsWidth(PoduApplication.app.baseContext.resources.getDimension(R.dimen._120sdp).toInt())
                findViewById<TextView>(R.id.podcastTitle).setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    10f
                )
            }
            TYPE_SMALL -> {
                setViewsWidth(PoduApplication.app.baseContext.resources.getDimension(R.dimen._105sdp).toInt())
                findViewById<TextView>(R.id.podcastTitle).setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    9f
                )
            }
            else -> {
                setViewsWidth(PoduApplication.app.baseContext.resources.getDimension(R.dimen._125sdp).toInt())
                findViewById<TextView>(R.id.podcastTitle).setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    12f
                )
            }
        }
    }

    /**
     * Only the image's layout width is set; the title and other children keep the sizes their
     * layout gives them.
     */
    private fun setViewsWidth(newWidth: Int) {
        findViewById<ImageView>(R.id.podcastImage).layoutParams.width = newWidth
    }
}
