/*
 * Lets DiffUtil match Show items by id, then compare full contents with equals.
 */
package com.garrivia.podu.feature.search.adapter

import androidx.recyclerview.widget.DiffUtil
import com.garrivia.podu.data.models.Show

object ShowComparator : DiffUtil.ItemCallback<Show>() {
    override fun areItemsTheSame(oldItem: Show, newItem: Show): Boolean = oldItem.id == newItem.id

    /**
     * equals decides whether a matched row must rebind.
     */
    override fun areContentsTheSame(oldItem: Show, newItem: Show): Boolean = oldItem == newItem
}
