/*
 * Renders a mutable list of shows as either list rows (type 18) or grid cells (type 19). One
 * adapter-wide displayType chooses both the holder that is created and the cast used when binding.
 * The fragment fills the list with addShows and then changes single rows by show id. Clicks on a
 * row or its subscribe icon go to actionsDelegate.
 */
package com.garrivia.podu.feature.my_library.subsciption

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.utils.changeSubResource
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.views.ShowView

// displayType 18: list, 19: grid
class SubscriptionsRecyclerAdapter(
    private val shows: MutableList<Show> = mutableListOf(),
    private val actionsDelegate: ShowView.ShowActionsDelegate,
    private var displayType: Int = 18
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The holder type comes from the adapter-wide displayType, not from viewType. Any value other
     * than 19 inflates the list row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (displayType) {
            18 -> {
                LinearViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_subed_podcast_list,
                        parent,
                        false
                    )
                )
            }

            19 -> {
                GridViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_subed_podcast_grid,
                        parent,
                        false
                    )
                )
            }

            else -> {
                LinearViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_subed_podcast_list,
                        parent,
                        false
                    )
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return shows.size
    }

    /**
     * Only rebinds existing positions. With an empty list nothing is notified.
     */
    fun setNewDisplayType(newDisplayType: Int) {
        displayType = newDisplayType
        if (shows.isNotEmpty())
            notifyItemRangeChanged(0, shows.size)
    }

    fun addShows(newList: List<Show>) {
        shows.clear()
        shows.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Finds the row by id, flips the subscription in PoduApplication's shared state, then rebinds
     * that row so its icon shows the new status.
     */
    fun forceTogglePodcastSubStatus(showId: Int) {
        val index = shows.map { it.id }.indexOf(showId)
        PoduApplication.toggleSub(showId)
        notifyItemChanged(index)
    }

    /**
     * Rebinds the row without touching the stored subscription state.
     */
    fun softTogglePodcastSubStatus(showId: Int) {
        val index = shows.map { it.id }.indexOf(showId)
        notifyItemChanged(index)
    }

    /**
     * The return value reports whether the list is now empty, not whether anything was removed.
     * For ids [5, 7], removing 5 returns false; removing 7 next returns true. An unknown id
     * changes nothing.
     */
    fun removeShowFromList(showId: Int): Boolean {
        val index = shows.map { it.id }.indexOf(showId)
        if (index != -1) {
            shows.removeAt(index)
            notifyItemRemoved(index)
        }
        return shows.isEmpty()
    }

    /**
     * Any displayType other than 18 is bound as a grid holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (displayType == 18) {
            (holder as LinearViewHolder).bind(shows[position])
        } else {
            (holder as GridViewHolder).bind(shows[position])
        }
    }

    inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(show: Show) {
            itemView.findViewById<ImageView>(R.id.showImageList).loadImageFromUrl(show.profileImgUrl)
            itemView.findViewById<TextView>(R.id.tvTitleList).text = show.title
            itemView.findViewById<ImageView>(R.id.ivSubList).changeSubResource(show)

            // The click is always passed to the delegate, but the icon is redrawn only for
            // logged-in users, so a guest's icon stays as it was.
            itemView.findViewById<ImageView>(R.id.ivSubList).setOnClickListener {
                actionsDelegate.subClicked(show.id)
                if (SharedPref.hasUserLoggedIn())
                    itemView.findViewById<ImageView>(R.id.ivSubList).changeSubResource(show)
            }

            // Opening a show hands the whole Show object to the delegate, not just its id.
            itemView.setOnClickListener { actionsDelegate.openShow(show) }
        }
    }

    inner class GridViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(show: Show) {
            itemView.findViewById<ImageView>(R.id.showImage).loadImageFromUrl(show.profileImgUrl)
            itemView.findViewById<TextView>(R.id.showTitle).text = show.title
            itemView.findViewById<ImageView>(R.id.showSubBtn).changeSubResource(show)

            // Follows the same rule as the list row: the icon is redrawn only when a user is
            // logged in.
            itemView.findViewById<ImageView>(R.id.showSubBtn).setOnClickListener {
                actionsDelegate.subClicked(show.id)
                if (SharedPref.hasUserLoggedIn())
                    itemView.findViewById<ImageView>(R.id.showSubBtn).changeSubResource(show)
            }

            itemView.setOnClickListener { actionsDelegate.openShow(show) }
        }
    }
}
