/*
 * A small tappable card whose title and icon are set from resource IDs after init inflates the
 * layout.
 */
package com.garrivia.podu.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.garrivia.podu.R
import kotlinx.android.synthetic.main.view_more_card_small.view.*

class MoreCardSmallView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) :
        ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.view_more_card_small, this)
    }

    // Takes a string resource ID, not text.
    fun setTitle(newTitle: Int) {
        title.setText(newTitle)
    }

    fun setIcon(newIcon: Int) {
        icon.setImageResource(newIcon)
    }

    // The click listener sits on moreRoot, so a later call replaces the earlier action.
    fun setAction(action: () -> Unit) {
        moreRoot.setOnClickListener {
            action()
        }
    }

}
