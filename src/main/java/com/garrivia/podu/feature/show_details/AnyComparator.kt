/*
 * Diffs a mixed list of Podcasts and other items for DiffUtil.
 */
package com.garrivia.podu.feature.show_details

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import com.garrivia.podu.data.models.Podcast

/**
 * Items are Podcasts or the "AD" separator string.
 */
object AnyComparator : DiffUtil.ItemCallback<Any>() {
    /**
     * Two Podcasts match by id even if other fields changed. Any other pair, such as separator
     * strings, matches only when equal.
     */
    override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
        if (oldItem is Podcast && newItem is Podcast) oldItem.id == newItem.id else oldItem == newItem

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean = oldItem == newItem
}
