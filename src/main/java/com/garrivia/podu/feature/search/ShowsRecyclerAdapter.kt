/*
 * Shows a fixed list of shows in a RecyclerView: each row inflates item_search_podcast and is
 * bound through PodcastView.initView with the show, the shared actionsDelegate and TYPE_MEDIUM.
 * The list comes only from the constructor, and a null list counts as empty.
 */
package com.garrivia.podu.feature.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.views.PodcastView
import com.garrivia.podu.views.ShowView

/**
 * Shows list adapter used in case of search results for displaying search results
 */
class ShowsRecyclerAdapter(

        /** List to display */
        private var shows: List<Show>? = null,
        val actionsDelegate: ShowView.ShowActionsDelegate
) : androidx.recyclerview.widget.RecyclerView.Adapter<ShowsRecyclerAdapter.ShowViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShowViewHolder {
        return ShowViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_search_podcast, parent, false))
    }

    override fun getItemCount(): Int {
        // A null list reports zero rows, so onBindViewHolder is never called for it.
        return if (shows != null) {
            shows!!.size
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: ShowViewHolder, position: Int) {
        // shows?.get yields null only when the list is null, and bindView then leaves the row
        // untouched.
        holder.bindView(shows?.get(position))
    }

    inner class ShowViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        /**
         * The layout's root view must be a PodcastView, or the cast throws ClassCastException.
         */
        fun bindView(show: Show?) {
            show?.let {
                (itemView as PodcastView).initView(show, actionsDelegate, PodcastView.TYPE_MEDIUM)
            }
        }
    }
}
