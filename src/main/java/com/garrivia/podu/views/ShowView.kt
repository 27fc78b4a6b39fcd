/*
 * Binds a Show into an inflated card with its title, image and a subscribe icon, and sends taps to
 * a ShowActionsDelegate. The icon comes from PoduApplication.checkSubStatus at bind time. A
 * subscribe tap notifies the delegate first. Then, only for a logged-in user, it flips the icon to
 * the opposite of the status checkSubStatus reports at that moment.
 */
package com.garrivia.podu.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.utils.convertNumbersToArabic
import com.garrivia.podu.utils.loadImageFromUrl

class ShowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_show, this)
    }

    fun initView(show: Show?, actionsDelegate: ShowActionsDelegate, isTitleVisible: Boolean = true) {
        findViewById<CardView>(R.id.rootCard).setCardBackgroundColor(Color.TRANSPARENT)
        findViewById<CardView>(R.id.rootCard).cardElevation = 0.0f
        // With isTitleVisible false the title is left untouched, so a reused view keeps whatever
        // text it had before.
        if (isTitleVisible) findViewById<TextView>(R.id.showTitle).text =
            show?.title?.convertNumbersToArabic()
        findViewById<ImageView>(R.id.showImage).loadImageFromUrl(show?.profileImgUrl)
        changeSubResource(show)
        findViewById<FrameLayout>(R.id.showSubBtnAction).setOnClickListener {
            // A null show passes a null id to the delegate.
            actionsDelegate.subClicked(show?.id)
            // Logged-out users still reach the delegate, but the icon stays as it was.
            if (SharedPref.hasUserLoggedIn())
                forceToggle(show)
        }
        findViewById<ConstraintLayout>(R.id.showRoot).setOnClickListener {
            // A tap on a null show does nothing.
            if (show != null) {
                actionsDelegate.openShow(show)
            }
        }
    }

    interface ShowActionsDelegate {
        fun openShow(show: Show)
        fun subClicked(id: Int?)
    }

    // Shows the icon opposite to the stored subscription status
    private fun forceToggle(show: Show?) {
        if (!PoduApplication.checkSubStatus(show?.id)) {
            findViewById<ImageView>(R.id.showSubBtn).setImageResource(R.drawable.thumb_subs)
        } else {
            findViewById<ImageView>(R.id.showSubBtn).setImageResource(R.drawable.thumb_subs2)
        }
    }

    /**
     * A subscribed status shows thumb_subs and any other status shows thumb_subs2; forceToggle
     * applies the reverse mapping.
     */
    private fun changeSubResource(show: Show?) {
        if (PoduApplication.checkSubStatus(show?.id)) {
            findViewById<ImageView>(R.id.showSubBtn).setImageResource(R.drawable.thumb_subs)
        } else {
            findViewById<ImageView>(R.id.showSubBtn).setImageResource(R.drawable.thumb_subs2)
        }
    }
}
