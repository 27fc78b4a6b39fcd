/*
 * Shows text cut to two lines, and each click switches between that and unlimited lines. An
 * optional arrow view is turned to match the expanded flag.
 */
package com.garrivia.podu.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text collapsed to a few lines; a click expands or collapses it and turns the arrow view.
 */
class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var arrowView: ImageView? = null
    private var isExpanded = false

    init {
        maxLines = COLLAPSED_LINES
        setOnClickListener { toggle() }
    }

    /**
     * The arrow takes the current state at once, so it may be attached before or after a toggle.
     */
    fun setArrowView(arrow: ImageView) {
        arrowView = arrow
        arrow.rotation = if (isExpanded) 180f else 0f
    }

    private fun toggle() {
        isExpanded = !isExpanded
        // Int.MAX_VALUE lets the text show all its lines, however many.
        maxLines = if (isExpanded) Int.MAX_VALUE else COLLAPSED_LINES
        arrowView?.rotation = if (isExpanded) 180f else 0f
    }

    companion object {
        private const val COLLAPSED_LINES = 2
    }
}
