/*
 * Feeds a RecyclerView with partly listened podcasts, optionally headed by one banner ad. When
 * isPlusUser is false, adapter position 0 is the ad and each podcast sits one position later. The
 * item count, view type, bind lookup and removal notice all apply that shift. For plus users,
 * positions map directly onto the podcasts list. Row taps, download taps and remove taps go out to
 * the EpisodeActionsDelegate or to removeListenedPodcastAction, and the adapter itself only
 * removes items, in removeListenedItem.
 */
package com.garrivia.podu.feature.my_library.continue_listening

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.AdPlace
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.feature.ads.AdBannerItemViewHolder
import com.garrivia.podu.utils.convertNumbersToArabic
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.views.DownloadIconView
import com.garrivia.podu.views.PodcastView
import com.google.android.gms.ads.AdSize
import com.mikhaellopez.circularprogressbar.CircularProgressBar

/**
 * podcasts is changed in place by removeListenedItem, so any caller holding the same list
 * reference sees the removal.
 */
class ContinuePodcastsRecyclerAdapter(
    private val podcasts: MutableList<Podcast>,
    val actionsDelegate: PodcastView.EpisodeActionsDelegate,
    private val isPlusUser: Boolean,
    private val removeListenedPodcastAction: (Int) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val NORMAL_ITEM_TYPE = 1
        /**
         * This is an adapter position, not an index into podcasts, and it is only checked when
         * isPlusUser is false.
         */
        private const val AD_POSITION = 0
        private const val AD_ITEM_TYPE = 2
    }

    inner class ContinuePodcastViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Child views are looked up on every bind, and the listeners are set again so that a
         * recycled row captures the podcast it now shows.
         */
        fun bind(podcast: Podcast) {
            with(itemView) {
                // Uses the episode's own image only when its picture extension is non-blank.
                // Otherwise it falls back to the show image, which is null when show is null.
                findViewById<ImageView>(R.id.podcastImage).loadImageFromUrl(
                    if (!podcast.profilePicExtension.isNullOrBlank()) {
                        podcast.profileImgUrl
                    } else {
                        podcast.show?.profileImgUrl
                    }
                )
                findViewById<TextView>(R.id.tvTitle).text = podcast.title
                findViewById<TextView>(R.id.tvDesc).text = podcast.description
                findViewById<TextView>(R.id.tvDuration).text =
                    podcast.audioDuration.convertNumbersToArabic()
                findViewById<CircularProgressBar>(R.id.progressBar).progress =
                    podcast.getListenedPercentage().toFloat()
                // Passes the current download state together with a lambda that asks the delegate
                // to download this podcast.
                findViewById<DownloadIconView>(R.id.downloadIcon).setIconState(
                    podcast.getRealDownloadState()
                ) {
                    actionsDelegate.downloadPodcast(podcast)
                }
                // REMOVE THIS ITEM FROM Listening list
                findViewById<ImageView>(R.id.removeBtn).setOnClickListener {
                    // Only the id is handed out. The row stays in the adapter until
                    // removeListenedItem removes it.
                    removeListenedPodcastAction(podcast.id)
                }
                // PLAY THIS PODCAST
                setOnClickListener {
                    actionsDelegate.playPodcast(podcast)
                }
            }
        }
    }

    /**
     * Removes the first podcast with a matching id, and an unknown id is ignored. Example for a
     * non-plus user: with ids [7, 9, 4], removing 9 finds index 1, the list becomes [7, 4], and
     * position 2 is reported because the ad holds position 0.
     */
    fun removeListenedItem(podcastId: Int) {
        val podcastIds = podcasts.map { it.id }

        val index = podcastIds.indexOf(podcastId)
        if (index != -1) {
            podcasts.removeAt(index)
            // the ad banner occupies the first adapter position for non plus users
            notifyItemRemoved(if (!isPlusUser) index + 1 else index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getCorrectItemViewType, and any value other than AD_ITEM_TYPE gets a
        // podcast row.
        return if (viewType == AD_ITEM_TYPE) {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_google_banner_ad, parent, false)
            AdBannerItemViewHolder(view)
        } else {
            val view: View =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_continue_listening, parent, false)
            ContinuePodcastViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return getAdapterSize()
    }

    override fun getItemViewType(position: Int): Int {
        return getCorrectItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ContinuePodcastViewHolder) {
            // For non-plus users, position 0 always gets the ad holder, so this lookup never
            // reaches index -1.
            holder.bind(podcasts[getCorrectItemPosition(position)])
        } else if (holder is AdBannerItemViewHolder) {
            // The ad is always requested as a large banner for the continue listening ad unit.
            holder.bind(AdSize.LARGE_BANNER, AdPlace.ContinueListeningAdUnit)
        }
    }

    /**
     * Maps an adapter position to a podcasts index. Position 3 becomes index 2 for non-plus users
     * and stays 3 for plus users.
     */
    private fun getCorrectItemPosition(position: Int): Int {
        return if (!isPlusUser) position - 1 else position
    }

    private fun getAdapterSize(): Int {
        // The extra slot is for the ad, so an empty list still gives a count of 1 for non-plus
        // users.
        return if (isPlusUser) podcasts.size else podcasts.size + 1
    }

    private fun getCorrectItemViewType(position: Int): Int {
        return if (!isPlusUser && position == AD_POSITION) {
            AD_ITEM_TYPE
        } else {
            NORMAL_ITEM_TYPE
        }
    }
}
