/*
 * Displays paged show search results in the same item_search_podcast row used for podcasts. Each
 * Show is bound into the row's root PodcastView with the medium card type and the delegate given
 * at construction. Items arrive as PagingData and are diffed with ShowComparator.
 */
package com.garrivia.podu.feature.search.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.views.PodcastView
import com.garrivia.podu.views.ShowView

class SearchShowPagingAdapter(val actionsDelegate: ShowView.ShowActionsDelegate):
    PagingDataAdapter<Show, SearchShowPagingAdapter.ShowViewHolder>(ShowComparator){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShowViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_podcast, parent, false)
        return ShowViewHolder(view)
    }

    override fun onBindViewHolder(holder: ShowViewHolder, position: Int) {
        holder.bindView(getItem(holder.absoluteAdapterPosition))

    }



    inner class ShowViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bindView(show: Show?) {
            // Null items, such as placeholders, are skipped, so the row keeps whatever it was last
            // bound to.
            if(show!=null)
                (itemView as PodcastView).initView(show, actionsDelegate, PodcastView.TYPE_MEDIUM)
        }

    }
}
