/*
 * Shows a fixed list of shows as tappable cover images in a RecyclerView. onCreateViewHolder
 * inflates item_top_searched_shows, and onBindViewHolder hands the show at each position to its
 * holder. The holder flattens the card, loads the show's profile image and wires the cover to the
 * delegate's openShow.
 */
package com.garrivia.podu.feature.search

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.views.ShowView

import kotlinx.android.synthetic.main.item_top_searched_shows.view.*

class TopSearchedShowsRecyclerAdapter(val shows: List<Show>, val showActionsDelegate: ShowView.ShowActionsDelegate): RecyclerView.Adapter<TopSearchedShowsRecyclerAdapter.SearchedItemViewHolder>() {

    inner class SearchedItemViewHolder(view: View):RecyclerView.ViewHolder(view) {
        fun bindView(show: Show) {
            // Background and elevation are reset on every bind, so the card draws neither colour
            // nor shadow around the cover.
            itemView.topItemContainer.setCardBackgroundColor(Color.TRANSPARENT)
            itemView.topItemContainer.cardElevation = 0f
            itemView.showCover.loadImageFromUrl(show.profileImgUrl)
            // The listener captures the show from this bind, so a recycled holder opens the show
            // it currently displays rather than an earlier one.
            itemView.showCover.setOnClickListener { showActionsDelegate.openShow(show) }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchedItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_top_searched_shows, parent, false)
        return SearchedItemViewHolder(view)
    }



    override fun onBindViewHolder(holder: SearchedItemViewHolder, position: Int) {
        holder.bindView(shows[position])
    }

    override fun getItemCount(): Int {
        return shows.size
    }
}
