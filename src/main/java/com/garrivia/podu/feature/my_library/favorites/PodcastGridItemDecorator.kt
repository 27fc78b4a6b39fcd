/*
 * Gives two-column grid cells 8dp outer margins, an 8dp middle gap and 8dp below each row.
 */
package com.garrivia.podu.feature.my_library.favorites

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing for the two-column library grids.
 */
class PodcastGridItemDecorator : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val space = (8 * view.resources.displayMetrics.density).toInt()
        // Even positions are the left column. At density 2, space is 16px: the left cell gets 16
        // left and 8 right, and the right cell the mirror.
        val column = parent.getChildAdapterPosition(view) % 2
        outRect.left = if (column == 0) space else space / 2
        outRect.right = if (column == 0) space / 2 else space
        outRect.bottom = space
    }
}
