/*
 * Backs a list of podcast cards. Each row inflates item_search_podcast, casts its root to
 * PodcastView and fills it with the podcast plus the delegate, section type and card type fixed at
 * construction. The mutable podcasts list is the only source of rows, so each helper edits it and
 * then sends the matching notify call, which keeps rows and positions in step.
 */
package com.garrivia.podu.feature.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.views.PodcastView

class PodcastsRecyclerAdapter(
    private var podcasts: MutableList<Podcast> = mutableListOf(),
    private val actionsDelegate: PodcastView.EpisodeActionsDelegate,
    private val sectionType: Int = -1,
    private val podcastCardType: Int = PodcastView.TYPE_MEDIUM
) :
    RecyclerView.Adapter<PodcastsRecyclerAdapter.PodcastViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_search_podcast, parent, false)
        return PodcastViewHolder(view)
    }

    override fun getItemCount(): Int = podcasts.size

    /**
     * Finds the row by the first podcast whose id matches, calls PoduApplication.toggleFav with
     * that id, then redraws only that row.
     */
    fun forceTogglePodcastFavStatus(id: Int) {

        val idx = podcasts.map { it.id }.indexOf(id)
        PoduApplication.toggleFav(id)

        notifyItemChanged(idx)
    }

    /**
     * Returns whether the list is empty afterwards. For a list holding one podcast with id 7,
     * removing 7 drops index 0 and returns true, while an unknown id changes nothing.
     */
    fun removePodcastFromList(podcastId: Int): Boolean {
        val idx = podcasts.map { it.id }.indexOf(podcastId)

        if (idx != -1) {
            podcasts.removeAt(idx)
            notifyItemRemoved(idx)
        }

        return podcasts.isEmpty()
    }

    /**
     * Replaces every entry, so it sends one full data-set refresh rather than per-row events.
     */
    fun addFavorites(newList: MutableList<Podcast>) {
        podcasts.clear()
        podcasts.addAll(newList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: PodcastViewHolder, position: Int) {
        holder.bindView(podcasts[position])
    }

    inner class PodcastViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindView(podcast: Podcast) {
            (itemView as PodcastView).initView(podcast, actionsDelegate, sectionType, podcastCardType)
        }
    }
}
