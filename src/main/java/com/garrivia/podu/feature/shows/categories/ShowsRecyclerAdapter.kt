/*
 * Displays a list of shows as ShowView rows that all report to one actions delegate. addShows
 * replaces the whole list, while the other methods find a row by matching a show id to its list
 * index, which is also its adapter position, and then redraw or remove that row.
 */
package com.garrivia.podu.feature.shows.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.views.ShowView

class ShowsRecyclerAdapter(
    private var shows: MutableList<Show> = mutableListOf(),
    private val actionsDelegate: ShowView.ShowActionsDelegate
) : RecyclerView.Adapter<ShowsRecyclerAdapter.ShowViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShowViewHolder {
        return ShowViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_show, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return shows.size
    }

    fun addShows(newList: List<Show>) {
        // Clears and refills the held list in place, so a list passed to the constructor is
        // changed as well.
        shows.clear()
        shows.addAll(newList)
        notifyDataSetChanged()
    }

    fun forceTogglePodcastSubStatus(id: Int) {
        val index: Int = shows.map { it.id }.indexOf(id)
        // Flips the stored subscription before the redraw so the row shows the new state.
        PoduApplication.toggleSub(id)
        notifyItemChanged(index)
    }

    fun softTogglePodcastSubStatus(id: Int) {
        val index: Int = shows.map { it.id }.indexOf(id)
        if(index!= -1) {
            notifyItemChanged(index)
        }
    }

    fun removeShowFromList(showId : Int): Boolean {
        val index = shows.map { it.id }.indexOf(showId)
        if(index != -1) {
            shows.removeAt(index)
            notifyItemRemoved(index)
        }
        // Returns true when no shows remain, which includes the case where the id was not found
        // and the list was already empty.
        return shows.isEmpty()
    }

    override fun onBindViewHolder(holder: ShowViewHolder, position: Int) {
        holder.bindView(shows[position])
    }


    inner class ShowViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindView(show: Show) {
            // The root view of item_show must be a ShowView, or this cast throws.
            with(itemView as ShowView) {
                initView(show,actionsDelegate,isTitleVisible = false)
            }
        }
    }
}
