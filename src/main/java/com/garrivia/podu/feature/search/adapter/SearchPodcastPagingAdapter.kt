/*
 * Displays paged podcast search results, inflating each row from item_search_podcast and casting
 * its root to PodcastView to fill it. Items come from PagingData given to the adapter and are
 * diffed with PodcastComparator. The delegate, section type and card type fixed at construction go
 * unchanged to every bound view.
 */
package com.garrivia.podu.feature.search.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.feature.show_details.PodcastComparator
import com.garrivia.podu.views.PodcastView

class SearchPodcastPagingAdapter(
    private val actionsDelegate: PodcastView.EpisodeActionsDelegate,
    private val sectionType: Int = -1,
    private val podcastCardType: Int = PodcastView.TYPE_MEDIUM
):PagingDataAdapter<Podcast, SearchPodcastPagingAdapter.PodcastViewHolder>(PodcastComparator){


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_podcast, parent, false)
        return PodcastViewHolder(view)
    }

    override fun onBindViewHolder(holder: PodcastViewHolder, position: Int) {
        // getItem may return null for a not-yet-loaded placeholder, and that null is passed
        // straight to initView. Reading an item this way also lets the paging library fetch nearby
        // pages.
        holder.bindView(getItem(holder.absoluteAdapterPosition))

    }



    inner class PodcastViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bindView(podcast: Podcast?) {
            (itemView as PodcastView).initView(podcast, actionsDelegate, sectionType, podcastCardType)
        }

    }
}
