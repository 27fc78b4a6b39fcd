/*
 * Shows a show's episodes in a RecyclerView from a list the caller hands in, mixing episode rows
 * with large Google banner ads. The adapter edits that same list in place: the update methods
 * change or swap single entries and refresh one row, while addPodcasts swaps the whole contents.
 * Row kind comes from comparing each entry's id with the fragment's ad placeholder id, and
 * onCreateViewHolder and onBindViewHolder follow that choice. Episode taps go back to the caller
 * through the delegate and callback passed to the constructor.
 */
package com.garrivia.podu.feature.show_details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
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
 * podcasts is kept by reference, so edits made here are visible to any other holder of the same
 * list.
 */
class ShowPodcastsRecyclerAdapter(val podcasts: MutableList<Podcast>,
                                  val parentShowProfileImage: String,
                                  val podcastActionsDelegate: PodcastView.EpisodeActionsDelegate,
                                                         val moreActionsDelegate: (Podcast) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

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

    override fun getItemCount(): Int {
        return podcasts.size
    }

    override fun getItemViewType(position: Int): Int {
        // an id of -10 marks an ad placeholder entry
        return if (podcasts[position].id != ShowDetailsFragment.AD_PLACE_HOLDER_ID) {
            NORMAL_ITEM_TYPE
        } else
            AD_ITEM_TYPE
    }

    fun updatePodcastDownloadStateIfVisible(newPodcast: Podcast) {
        // Matches on id and acts only on the first hit; when no entry matches, nothing changes and
        // no row is refreshed.
        val podcastIndex = podcasts.indexOfFirst { it.id == newPodcast.id }

        if (podcastIndex != -1) {
            // Puts the new object at the same index so the row keeps its position, then redraws
            // just that row.
            podcasts.removeAt(podcastIndex)
            podcasts.add(podcastIndex, newPodcast)
            notifyItemChanged(podcastIndex)

        }
    }

    fun updatePodcastCompletedStateIfVisible(podcastId: Int, listenedDuration: Long) {
        val podcastIndex = podcasts.indexOfFirst { it.id == podcastId }

        if (podcastIndex != -1) {
            // Unlike the download update, this changes a field on the object already in the list,
            // so any other holder of that object sees the new value too.
            podcasts[podcastIndex].durationListenedInMillis = listenedDuration
            notifyItemChanged(podcastIndex)

        }
    }

    /**
     * Replaces, rather than appends to, the current contents; notifyDataSetChanged redraws every
     * row because no per-item change is worked out.
     */
    fun addPodcasts(newPodcasts: List<Podcast>) {
        podcasts.clear()
        podcasts.addAll(newPodcasts)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ShowPodcastViewHolder) {
            holder.bindView(podcasts[position])
        } else if (holder is AdBannerItemViewHolder) {
            holder.bind(AdSize.LARGE_BANNER, AdPlace.PodcastEpisodesAdUnit)
        }
        holder.setIsRecyclable(true)

    }


    inner class ShowPodcastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(podcast: Podcast) {

            val appCompatImageView = itemView.findViewById<ImageView>(R.id.podcastImage)
            // Falls back to the parent show's image when the episode's picture extension is null
            // or blank.
            appCompatImageView.loadImageFromUrl(
                if (podcast.profilePicExtension.isNullOrBlank()) parentShowProfileImage else podcast.profileImgUrl
            )

            itemView.findViewById<CircularProgressBar>(R.id.progressBar)
                .progress = podcast.getListenedPercentage()

            // Only the part of the publish date before the first space is shown; a date with no
            // space is shown whole.
            itemView.findViewById<TextView>(R.id.podcastDate).text =
                podcast.publish_date.split(" ")[0].convertNumbersToArabic()
            itemView.findViewById<TextView>(R.id.podcastTitle).text = podcast.title.convertNumbersToArabic()
            itemView.findViewById<TextView>(R.id.podcastDuration).text = podcast.audioDuration.convertNumbersToArabic()
            val desc = itemView.findViewById<ExpandableTextView>(R.id.podcastDescription)
            desc.setArrowView(itemView.findViewById<ImageView>(R.id.ivExpandIcon))
            itemView.findViewById<ExpandableTextView>(R.id.podcastDescription).text =
                podcast.description.convertNumbersToArabic()
            itemView.findViewById<LinearLayout>(R.id.descriptionContainer).setOnClickListener {
                itemView.findViewById<ExpandableTextView>(R.id.podcastDescription).performClick()
            }
            itemView.findViewById<CardView>(R.id.podcastImageContainer).setOnClickListener {
                podcastActionsDelegate.playPodcast(podcast)
            }

            itemView.findViewById<ImageView>(R.id.btnMoreActions).setOnClickListener {
                moreActionsDelegate(podcast)
            }

            // Tapping the row opens the parent show's details, not the episode's, and does nothing
            // when the podcast has no show.
            itemView.setOnClickListener {
                if (podcast.show != null) {
                    podcastActionsDelegate.openDetails(podcast.show!!)
                }
            }
        }
    }
}
