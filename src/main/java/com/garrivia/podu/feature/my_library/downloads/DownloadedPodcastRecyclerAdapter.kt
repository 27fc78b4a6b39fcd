/*
 * Shows downloaded podcasts in a RecyclerView as either a list or a grid, chosen by displayType
 * rather than by per-item view types. onCreateViewHolder picks the holder class from displayType,
 * and onBindViewHolder casts the holder by the current displayType. setNewDisplayType switches the
 * mode and notifies a range change, while updatePodcasts replaces the whole list. Both row styles
 * send play and remove requests to the EpisodeActionsDelegate, and the adapter never removes an
 * item by itself.
 */
package com.garrivia.podu.feature.my_library.downloads

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.utils.convertNumbersToArabic
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.views.PodcastView

/**
 * podcasts defaults to a new empty list and is refilled in place. displayType is a var so that
 * setNewDisplayType can change it after construction.
 */
class DownloadedPodcastRecyclerAdapter(
    private val podcasts: MutableList<Podcast> = mutableListOf(),
    private var displayType: Int = TYPE_LINEAR,
    private val actionsDelegate: PodcastView.EpisodeActionsDelegate,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * These two values are only compared for equality against displayType.
         */
        const val TYPE_LINEAR: Int = 18
        const val TYPE_GRID: Int = 19
    }

    inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(podcast: Podcast) {
            with(itemView) {
                // Same image rule as the grid row: the episode image when its extension is
                // non-blank, otherwise the show image.
                findViewById<ImageView>(R.id.podcastImageList)
                    .loadImageFromUrl(
                        if (!podcast.profilePicExtension.isNullOrBlank()) {
                            podcast.profileImgUrl
                        } else {
                            podcast.show?.profileImgUrl
                        }
                    )
                findViewById<TextView>(R.id.tvTitleList).text = podcast.title
                findViewById<TextView>(R.id.tvDescList).text = podcast.description
                findViewById<TextView>(R.id.tvDurationList).text =
                    podcast.audioDuration.convertNumbersToArabic()
                // getSizeInMb is passed as the format argument of the podcast_size string
                // resource.
                findViewById<TextView>(R.id.tvMbSizeList).text =
                    context.getString(R.string.podcast_size, podcast.getSizeInMb())
                // In list mode, delete fires directly on tap. Grid mode routes the same
                // removeDownloadedPodcast call through a popup menu.
                findViewById<ImageView>(R.id.ivDeleteList)
                    .setOnClickListener {
                        actionsDelegate.removeDownloadedPodcast(podcast)
                    }
                // PLAY THIS PODCAST
                setOnClickListener {
                    actionsDelegate.playPodcast(podcast)
                }
            }
        }
    }

    inner class GridViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(podcast: Podcast) {
            with(itemView) {
                findViewById<ImageView>(R.id.podcastImage).loadImageFromUrl(
                    if (!podcast.profilePicExtension.isNullOrBlank()) {
                        podcast.profileImgUrl
                    } else {
                        podcast.show?.profileImgUrl
                    }
                )
                findViewById<TextView>(R.id.tvTitle).text = podcast.title
                findViewById<TextView>(R.id.tvDesc).text = podcast.description
                findViewById<TextView>(R.id.tvDuration).text =
                    podcast.audioDuration.convertNumbersToArabic()
                // Grid cells hide the size label, which only list rows fill in.
                findViewById<TextView>(R.id.tvMbSize).gone()
                findViewById<ImageView>(R.id.ivMore).setOnClickListener {
                    // The ivMore view looked up here is the same one tapped, and it becomes the
                    // popup's anchor.
                    showMenu(findViewById(R.id.ivMore), podcast)
                }
                // PLAY THIS PODCAST
                setOnClickListener {
                    actionsDelegate.playPodcast(podcast)
                }
            }
        }

        /**
         * Builds a new PopupMenu on every tap from the podcast_actions menu. Only
         * menuRemovePodcast is handled and returns true to consume the click; every other item
         * returns false.
         */
        private fun showMenu(v: View, podcast: Podcast) {
            val popupMenu = PopupMenu(v.context, v)
            popupMenu.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menuRemovePodcast -> {
                        actionsDelegate.removeDownloadedPodcast(podcast)
                        true
                    }

                    else -> false
                }
            }
            popupMenu.inflate(R.menu.podcast_actions)
            popupMenu.show()
        }
    }

    /**
     * Stores the new mode and asks RecyclerView to rebind positions from 0 for the list size. For
     * example, 5 podcasts give start 0 and count 5, and an empty list sends no notification.
     */
    fun setNewDisplayType(newDisplayType: Int) {
        displayType = newDisplayType
        if (podcasts.isNotEmpty()) {
            notifyItemRangeChanged(0, podcasts.size)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updatePodcasts(newList: List<Podcast>) {
        podcasts.clear()
        podcasts.addAll(newList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The viewType argument is ignored, so the holder class depends only on displayType at the
        // moment of creation.
        return when (displayType) {
            TYPE_LINEAR -> {
                val view: View =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_downloaded_podcast_list, parent, false)
                LinearViewHolder(view)
            }

            TYPE_GRID -> {
                val view: View =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_downloaded_podcast_grid, parent, false)
                GridViewHolder(view)
            }

            else -> {
                val view: View =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_downloaded_podcast_list, parent, false)
                LinearViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return podcasts.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // TYPE_LINEAR binds through a LinearViewHolder cast, and every other displayType binds
        // through a GridViewHolder cast.
        if (displayType == TYPE_LINEAR) {
            (holder as LinearViewHolder).bind(podcasts[position])
        } else {
            (holder as GridViewHolder).bind(podcasts[position])
        }
    }
}
