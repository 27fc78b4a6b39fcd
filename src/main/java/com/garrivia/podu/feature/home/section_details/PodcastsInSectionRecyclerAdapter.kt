/*
 * Lists a section's podcasts and, for users without plus, appends one Google banner ad row after
 * the last podcast. getItemCount and getItemViewType share one rule: the ad sits at the index
 * equal to the podcast count. onCreateViewHolder and onBindViewHolder pick the holder from that
 * view type. Podcast rows show titles and artwork, and a tap calls clickAction with that row's
 * podcast.
 */
package com.garrivia.podu.feature.home.section_details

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
import com.garrivia.podu.utils.loadImageFromUrl

class PodcastsInSectionRecyclerAdapter(
    private val podcasts: List<Podcast>,
    private val isPlusUser: Boolean,
    private val clickAction: (Podcast) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == AD_ITEM_TYPE) {
            AdBannerItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_google_banner_ad, parent, false)
            )
        } else {
            PodcastViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_podcast_in_section, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PodcastViewHolder -> {
                // Podcast holders only get positions below podcasts.size, because the single extra
                // position is typed as the ad.
                holder.bind(podcasts[position])
            }
            is AdBannerItemViewHolder -> { holder.bind(adPlace = AdPlace.HomeSectionsAdUnit) }
        }
    }

    override fun getItemCount(): Int {
        return getAdapterSize()
    }

    override fun getItemViewType(position: Int): Int {
        return getCorrectItemViewType(position)
    }

    inner class PodcastViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(podcast: Podcast) {
            itemView.findViewById<TextView>(R.id.episodeTitle).text = podcast.title
            // The subtitle is empty when the podcast has no show.
            itemView.findViewById<TextView>(R.id.podcastTitle).text = podcast.show?.title ?: ""
            // A podcast with no picture extension uses its show's image instead of its own
            // profileImgUrl.
            itemView.findViewById<ImageView>(R.id.podcastImage).loadImageFromUrl(
                if (podcast.profilePicExtension.isNullOrBlank()) podcast.show?.profileImgUrl
                else podcast.profileImgUrl
            )

            itemView.setOnClickListener {
                clickAction(podcast)
            }
        }
    }

    // Non-plus users get one extra ad item at the end of the list
    private fun getAdapterSize(): Int {
        return if (isPlusUser) {
            podcasts.size
        } else {
            podcasts.size + 1
        }
    }



    private fun getCorrectItemViewType(position: Int): Int {
        // Example: with 3 podcasts and no plus, the count is 4 and position 3 is the ad. With
        // plus, the count is 3, so position 3 never exists.
        return if (isPlusUser.not() && position == podcasts.size) {
            AD_ITEM_TYPE
        } else {
            NORMAL_ITEM_TYPE
        }
    }

    companion object {
        private const val NORMAL_ITEM_TYPE = 1
        private const val AD_ITEM_TYPE = 2
    }
}
