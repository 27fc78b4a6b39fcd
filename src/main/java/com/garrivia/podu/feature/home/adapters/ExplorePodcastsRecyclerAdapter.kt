/*
 * Fills a horizontal row of show covers for the explore section of the home list. Each cell
 * inflates item_explore_podcast, loads the show's profile image into the cover, and picks a seen
 * or unseen background from PoduApplication's checkExploredBefore, called with the show's explore
 * id. Tapping a cell hands its Show to the delegate, which decides what happens next.
 */
package com.garrivia.podu.feature.home.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.utils.loadImageFromUrl
import kotlinx.android.synthetic.main.item_explore_podcast.view.*

class ExplorePodcastsRecyclerAdapter(
    private val shows: List<Show>,
    private val explorePodcastActionsDelegate: ExplorePodcastActionsDelegate
) : RecyclerView.Adapter<ExplorePodcastsRecyclerAdapter.ExplorePodcastsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExplorePodcastsViewHolder =
        LayoutInflater.from(parent.context).inflate(R.layout.item_explore_podcast, parent, false)
            .run(::ExplorePodcastsViewHolder)

    override fun onBindViewHolder(holder: ExplorePodcastsViewHolder, position: Int) {
        // The holder's absolute position is used instead of the position argument. Both index the
        // same shows list, which this adapter never modifies.
        holder.bind(shows[holder.absoluteAdapterPosition])
    }

    override fun getItemCount(): Int = shows.size

    inner class ExplorePodcastsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(details: Show) = with(itemView) {
            ivCover.loadImageFromUrl(details.profileImgUrl)
            PoduApplication.run {
                ivCover.background =
                    if (checkExploredBefore(details.explorePodcastInfo?.id))
                        ContextCompat.getDrawable(context, R.drawable.seen_explore_podcast_bg)
                    else ContextCompat.getDrawable(context, R.drawable.unseen_explore_podcast_bg)
            }

            setOnClickListener {
                explorePodcastActionsDelegate.exploreShowItem(details)
            }
        }
    }

}
