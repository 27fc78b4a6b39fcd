/*
 * Offsets only the item at adapter position 0, by 16dp on the side where the row begins.
 */
package com.garrivia.podu.feature.home

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.utils.ViewUtil

/**
 * Start offset before the first item of a horizontal row.
 */
class PodcastItemStartDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) {
            // Right-to-left layouts begin at the right edge, so the gap goes on the right there.
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) outRect.right = ViewUtil.dpToPx(16)
            else outRect.left = ViewUtil.dpToPx(16)
        }
    }
}
