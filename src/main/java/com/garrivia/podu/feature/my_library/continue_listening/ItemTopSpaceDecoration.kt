package com.garrivia.podu.feature.my_library.continue_listening

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts a small gap above every row of the list.
 */
class ItemTopSpaceDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.top = (8 * view.resources.displayMetrics.density).toInt()
    }
}
