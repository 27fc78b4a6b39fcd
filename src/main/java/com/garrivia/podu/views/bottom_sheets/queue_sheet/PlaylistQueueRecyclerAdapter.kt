/*
 * Feeds a drag-and-drop list with the podcasts of one queue. The given list is handed to the
 * DragItemAdapter base at construction, and from then on the base's itemList is what binding and
 * ids read. Each row inflates the queue item layout and shows the episode image and titles. A
 * click reports the podcast together with this adapter's queue type, so one callback can serve
 * both the custom queue and the playlist queue.
 */
package com.garrivia.podu.views.bottom_sheets.queue_sheet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.utils.loadImageFromUrl
import com.woxthebox.draglistview.DragItemAdapter

class PlaylistQueueRecyclerAdapter(
        private val podcasts: List<Podcast> = ArrayList(),
        private val dragViewId: Int,
        private val isLongPressEnabled: Boolean,
        private val queueType: QueueType,
        private val onClickAction: (Podcast, QueueType) -> Unit
) : DragItemAdapter<Podcast, PlaylistQueueRecyclerAdapter.PodcastQueueViewHolder>() {

    init {
        setItemList(podcasts)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastQueueViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_queue_podcast, parent, false)
        return PodcastQueueViewHolder(view, dragViewId, isLongPressEnabled)
    }

    /**
     * The drag library uses this id to follow a row while it moves, so each podcast id needs to be
     * distinct within the list.
     */
    override fun getUniqueItemId(position: Int): Long {
        return itemList[position].id.toLong()
    }

    override fun onBindViewHolder(holder: PodcastQueueViewHolder, position: Int) {
        // Lets the base class bind its drag state for the row before the content is filled in.
        super.onBindViewHolder(holder, position)
        holder.bind(itemList[position])
        // Stores the podcast on the row view, so code that holds only the view can recover its
        // item.
        holder.itemView.tag = itemList[position]
    }

    inner class PodcastQueueViewHolder(view: View, dragViewId: Int, isLongPressEnabled: Boolean) : ViewHolder(view, dragViewId, isLongPressEnabled) {

        fun bind(podcast: Podcast) {
            // The podcast's own image is used only when profilePicExtension has text. If it is
            // null or blank, the show's image is used instead, which is null when there is no
            // show.
            itemView.findViewById<ImageView>(R.id.podcastImage)
                    .loadImageFromUrl(
                            if (podcast.profilePicExtension.isNullOrBlank())
                                podcast.show?.profileImgUrl
                            else
                                podcast.profileImgUrl
                    )
            itemView.findViewById<TextView>(R.id.episodeTitle).text = podcast.title
            itemView.findViewById<TextView>(R.id.podcastTitle).text = podcast.show?.title
            // The listener is reset on every bind so that a recycled row reports its current
            // podcast, not an earlier one.
            itemView.setOnClickListener {
                onClickAction.invoke(podcast, queueType)
            }
        }
    }
}
