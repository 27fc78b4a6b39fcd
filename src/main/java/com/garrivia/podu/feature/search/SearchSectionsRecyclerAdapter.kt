/*
 * Lays out search results as up to two vertical sections, shows first and podcasts second, each
 * holding its own horizontal RecyclerView. The item count and each view type come from which of
 * the two nullable lists have items, so addSearchResult swaps both lists and refreshes everything.
 * Binding a section builds a fresh child adapter from the current list, so a change reaches the
 * child rows only once that section is bound again.
 */
package com.garrivia.podu.feature.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.views.PodcastView
import com.garrivia.podu.views.ShowView

class SearchSectionsRecyclerAdapter(
    private var shows: List<Show>? = null,
    private var podcasts: List<Podcast>? = null,
    val actionsDelegate: PodcastView.EpisodeActionsDelegate,
    val showActionsDelegate: ShowView.ShowActionsDelegate
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val SECTION_TYPE_PODCASTS = 100
        const val SECTION_TYPE_SHOWS = 101
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {
            SECTION_TYPE_PODCASTS -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.search_podcasts_section, parent, false)
                PodcastsSectionViewHolder(view)
            }
            SECTION_TYPE_SHOWS -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.search_shows_section, parent, false)
                ShowsSectionViewHolder(view)
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.search_podcasts_section, parent, false)
                ShowsSectionViewHolder(view)
            }
        }
    }

    /**
     * Both arguments default to null, so a call without arguments clears the results and the count
     * drops to 0.
     */
    fun addSearchResult(newShows: List<Show>? = null, newPodcasts: List<Podcast>? = null) {
        shows = newShows
        podcasts = newPodcasts
        notifyDataSetChanged()
    }

    // With both sections shown only the podcasts section (position 1) is refreshed
    fun updatePodcastsSectionState() {
        // When neither list has items there are no rows to refresh. When only one has items, its
        // section sits at position 0, so everything is refreshed.
        if (!shows.isNullOrEmpty() && !podcasts.isNullOrEmpty()) {
            notifyItemChanged(1)
        } else if (shows.isNullOrEmpty() && podcasts.isNullOrEmpty()) {
            // nothing
        } else notifyDataSetChanged()
    }

    /**
     * For example, no shows and three podcasts give 1, and two shows with three podcasts give 2.
     */
    override fun getItemCount(): Int {
        return if (!shows.isNullOrEmpty() && !podcasts.isNullOrEmpty()) {
            2
        } else if (shows.isNullOrEmpty() && podcasts.isNullOrEmpty()) {
            0
        } else 1
    }

    /**
     * Picks the list by holder class rather than by position, so the data always matches the type
     * that getItemViewType chose.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ShowsSectionViewHolder) holder.bindView(shows)
        else if (holder is PodcastsSectionViewHolder) holder.bindView(podcasts)
    }

    /**
     * Position 0 is the shows section only when shows has items. Every other case, including
     * position 1, is the podcasts section.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && !shows.isNullOrEmpty()) SECTION_TYPE_SHOWS
        else SECTION_TYPE_PODCASTS
    }

    inner class ShowsSectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindView(shows: List<Show>?) {
            val showsList: RecyclerView = itemView.findViewById(R.id.showsList)
            showsList.layoutManager = LinearLayoutManager(showsList.context, LinearLayoutManager.HORIZONTAL, false)
            showsList.adapter = ShowsRecyclerAdapter(shows, showActionsDelegate)
            showsList.isNestedScrollingEnabled = false
        }
    }

    inner class PodcastsSectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindView(podcasts: List<Podcast>?) {
            val podcastsList: RecyclerView = itemView.findViewById(R.id.podcastsList)
            podcastsList.layoutManager = LinearLayoutManager(podcastsList.context, LinearLayoutManager.HORIZONTAL, false)
            // toMutableList copies the list, so removals inside the child adapter leave this
            // adapter's podcasts untouched. A null list becomes an empty one, and sectionType
            // keeps its default of -1.
            podcastsList.adapter = PodcastsRecyclerAdapter(podcasts?.toMutableList() ?: mutableListOf(), actionsDelegate, podcastCardType = PodcastView.TYPE_MEDIUM)
                podcastsList.isNestedScrollingEnabled = false
        }
    }
}
