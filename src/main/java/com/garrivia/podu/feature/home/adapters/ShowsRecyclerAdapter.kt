/*
 * Binds a list of shows into a RecyclerView, inflating item_search_podcast for each row and
 * handing the row to PodcastView in medium type. On bind, each holder gives its row view an action
 * delegate that forwards taps to the ExplorePodcastActionsDelegate passed to the adapter.
 */
package com.garrivia.podu.feature.home.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.views.PodcastView
import com.garrivia.podu.views.ShowView

class ShowsRecyclerAdapter(
    private val shows: List<Show>,
    val explorePodcastActionsDelegate: ExplorePodcastActionsDelegate
) : RecyclerView.Adapter<ShowsRecyclerAdapter.ShowPodcastsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShowPodcastsViewHolder {
        return ShowPodcastsViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_search_podcast, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ShowPodcastsViewHolder, position: Int) {
        holder.bind(shows[holder.absoluteAdapterPosition])
    }

    override fun getItemCount(): Int {
        return shows.size
    }

    inner class ShowPodcastsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The item layout's root view must be a PodcastView, or the cast throws. Both openShow and
         * subClicked ignore their own arguments and pass the show bound here to exploreShowItem.
         */
        fun bind(details: Show) {
            (itemView as PodcastView).initView(
                details,
                object : ShowView.ShowActionsDelegate {
                    override fun openShow(show: Show) {
                        explorePodcastActionsDelegate.exploreShowItem(details)
                    }

                    override fun subClicked(id: Int?) {
                        explorePodcastActionsDelegate.exploreShowItem(details)
                    }
                },
                PodcastView.TYPE_MEDIUM
            )
        }
    }
}
