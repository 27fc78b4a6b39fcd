/*
 * A card row with a title, an icon, an optional arrow and an optional divider, each set by
 * resource ID or visibility flag after init inflates the layout. One click action is attached to
 * moreRoot.
 */
package com.garrivia.podu.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.garrivia.podu.R
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.visible
import kotlinx.android.synthetic.main.view_more_card.view.*

class MoreCardView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) :
        ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.view_more_card, this)
    }

    fun setTitle(newTitle: Int) {
        title.setText(newTitle)
    }

    fun setIcon(newIcon: Int) {
        icon.setImageResource(newIcon)
    }

    // Resets rotation to 0 so a new arrow image is shown upright whatever rotation was set before.
    fun setArrowIcon(newIcon: Int) {
        arrow.setImageResource(newIcon)
        arrow.setRotation(0f)
    }

    // Called with no argument it hides the arrow; passing false shows it.
    fun hideArrowIcon(hide: Boolean = true) {
        if (hide)
            arrow.gone()
        else
            arrow.visible()
    }

    fun hasDividerView(hasDivider: Boolean){
        if (!hasDivider)
            dividerView.gone()
        else
            dividerView.visible()
    }

    fun setAction(action: () -> Unit) {
        moreRoot.setOnClickListener {
            action()
        }
    }

}
