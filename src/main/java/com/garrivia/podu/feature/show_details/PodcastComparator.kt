/*
 * Lets DiffUtil treat Podcasts with the same id as one row, and rebinds it when equals reports
 * changed contents.
 */
package com.garrivia.podu.feature.show_details

import androidx.recyclerview.widget.DiffUtil
import com.garrivia.podu.data.models.Podcast

object PodcastComparator : DiffUtil.ItemCallback<Podcast>() {
    override fun areItemsTheSame(oldItem: Podcast, newItem: Podcast): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Podcast, newItem: Podcast): Boolean = oldItem == newItem
}
