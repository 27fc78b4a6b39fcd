/*
 * Feeds a paged list of mixed items into a RecyclerView, drawing each Podcast as an episode row
 * and every other item as a large Google banner ad. getItemViewType picks the row kind from the
 * item's runtime type, onCreateViewHolder inflates the matching layout and onBindViewHolder fills
 * it, so all three must agree on the two type codes. Episode rows send taps back to the caller
 * through the constructor's episode-actions delegate and more-actions callback.
 */
package com.garrivia.podu.feature.show_details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.R
import com.garrivia.podu.data.models.AdPlace
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.feature.ads.AdBannerItemViewHolder
import com.garrivia.podu.utils.convertNumbersToArabic
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.views.ExpandableTextView
import com.garrivia.podu.views.PodcastView
import com.google.android.gms.ads.AdSize
import com.mikhaellopez.circularprogressbar.CircularProgressBar

/**
 * parentShowProfileImage is the fallback picture for episodes without their own image; paging
 * diffs items with AnyComparator.
 */
class ShowPodcastsPagingAdapter(val parentShowProfileImage: String, val podcastActionsDelegate: PodcastView.EpisodeActionsDelegate, val moreActionsDelegate: (Podcast) -> Unit) :
    PagingDataAdapter<Any, RecyclerView.ViewHolder>(AnyComparator) {

    companion object {
        private const val NORMAL_ITEM_TYPE = 1
        private const val AD_ITEM_TYPE = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (viewType == AD_ITEM_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_google_banner_ad, parent, false)
            AdBannerItemViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_show_details_episode, parent, false)
            ShowPodcastViewHolder(view)
        }
    }

    /**
     * A null item, as paging may give for a slot not yet loaded, is not a Podcast and so is typed
     * as an ad row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position) is Podcast) {
            NORMAL_ITEM_TYPE
        } else
            AD_ITEM_TYPE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ShowPodcastViewHolder) {
            // The cast holds because getItemViewType only sends Podcast items to this holder type.
            holder.bindView((getItem(position) as Podcast))
        } else if (holder is AdBannerItemViewHolder) {
            holder.bind(AdSize.LARGE_BANNER, AdPlace.PodcastEpisodesAdUnit)
        }
        holder.setIsRecyclable(true)

    }

    /**
     * Looks up every child view on each bind instead of caching them, and sets every click
     * listener anew each time so a recycled row acts on the podcast it now shows.
     */
    inner class ShowPodcastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(podcast: Podcast) {

            val appCompatImageView = itemView.findViewById<ImageView>(R.id.podcastImage)
            // Uses the parent show's image when the episode's picture extension is null or blank,
            // otherwise the episode's own URL.
            appCompatImageView.loadImageFromUrl(
                if (podcast.profilePicExtension.isNullOrBlank()) parentShowProfileImage else podcast.profileImgUrl
            )

            itemView.findViewById<CircularProgressBar>(R.id.progressBar)
                .progress = podcast.getListenedPercentage()

            // Keeps only the text before the first space of the publish date; a value with no
            // space is kept whole.
            itemView.findViewById<TextView>(R.id.podcastDate).text =
                podcast.publish_date.split(" ")[0].convertNumbersToArabic()
            itemView.findViewById<TextView>(R.id.podcastTitle).text = podcast.title.convertNumbersToArabic()
            itemView.findViewById<TextView>(R.id.podcastDuration).text = podcast.audioDuration.convertNumbersToArabic()
            val desc = itemView.findViewById<ExpandableTextView>(R.id.podcastDescription)
            desc.setArrowView(itemView.findViewById<ImageView>(R.id.ivExpandIcon))
            itemView.findViewById<ExpandableTextView>(R.id.podcastDescription).text =
                podcast.description.convertNumbersToArabic()
            // Taps anywhere in the description area are forwarded to the description view's own
            // click handling.
            itemView.findViewById<LinearLayout>(R.id.descriptionContainer).setOnClickListener {
                itemView.findViewById<ExpandableTextView>(R.id.podcastDescription).performClick()
            }

            itemView.findViewById<ImageView>(R.id.btnMoreActions).setOnClickListener {
                moreActionsDelegate(podcast)
            }

            itemView.setOnClickListener {
                podcastActionsDelegate.openPodcastDetails(podcast)
            }
            itemView.findViewById<CardView>(R.id.podcastImageContainer).setOnClickListener {
                podcastActionsDelegate.playPodcast(podcast)
            }
        }
    }
}
