/*
 * Shows a fixed list of shows as banner items, each with a featured image, a subscribe toggle and
 * up to three clickable keywords. Taps on the image and on the subscribe button go to
 * showActionsDelegate, and keyword taps open the search screen through navigationDelegate. The
 * subscription state is read from PoduApplication.checkSubStatus on every bind and read again
 * right after a subscribe click. updateShowState lets the owner redraw one banner by its show id.
 */
package com.garrivia.podu.feature.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.setWidth
import com.garrivia.podu.views.ShowView

class ShowsBannersAdapter (
    private val shows: List<Show> = ArrayList(),
    private val showActionsDelegate: ShowView.ShowActionsDelegate,
    private val navigationDelegate: NavigationDelegate
) : RecyclerView.Adapter<ShowsBannersAdapter.BannerViewHolder>() {

    /**
     * Largest number of keywords shown on a banner.
     */
    private val keywordsCounterValue = 3


    inner class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(show: Show) {
            itemView.findViewById<ImageView>(R.id.showBannerImage).loadImageFromUrl(show.featuredImageUrl)

            itemView.findViewById<ImageView>(R.id.showBannerImage).setOnClickListener {
                showActionsDelegate.openShow(show)
            }

            // Read on each bind, so a rebind through notifyItemChanged picks up the current state.
            var subStatus = PoduApplication.checkSubStatus(show.id)

            var subscribeBtn = itemView.findViewById<TextView>(R.id.bannerShowSubscribeBtn)
            var buttonContainer: FrameLayout = itemView.findViewById(R.id.bannerShowPlayBtnContainer)
            drawSubscribeBtn(subStatus,subscribeBtn,buttonContainer)

            // The button is redrawn from checkSubStatus right after subClicked returns, so it
            // shows whatever state that call reports at that moment.
            itemView.findViewById<TextView>(R.id.bannerShowSubscribeBtn).setOnClickListener {
                showActionsDelegate.subClicked(show.id)
                subStatus = PoduApplication.checkSubStatus(show.id)

                subscribeBtn = itemView.findViewById(R.id.bannerShowSubscribeBtn)
                buttonContainer = itemView.findViewById(R.id.bannerShowPlayBtnContainer)
                drawSubscribeBtn(subStatus,subscribeBtn,buttonContainer)
            }

            // Recycled holders still carry the previous show's keyword views, so they are removed
            // before new ones are added.
            itemView.findViewById<LinearLayout>(R.id.bannerKeywordsContainer).removeAllViews()
            // Keywords are split on comma plus space and capped, e.g. "drama, comedy, news,
            // sports" gives 4 and is cut to 3. An empty keywords string still splits into one
            // empty entry, so one blank view is added.
            var keywordsCounter = show.keywords.split(", ").size
            if(keywordsCounter>keywordsCounterValue){
                keywordsCounter=keywordsCounterValue
            }
            for ((i, keyword) in show.keywords.split(", ").subList(0,keywordsCounter).withIndex()) {
                val keywordTxt =
                    LayoutInflater.from(itemView.context).inflate(R.layout.item_home_keyword,
                    itemView.findViewById(R.id.bannerKeywordsContainer), false) as TextView
                // Every keyword except the last gets a trailing separator, e.g. "Drama  |  ",
                // "Comedy  |  ", "News".
                if(i!=keywordsCounter-1){
                    keywordTxt.text = "${keyword.capitalize()}  |  "
                }
                else{
                    keywordTxt.text = "${keyword.capitalize()}"
                }

                keywordTxt.setOnClickListener {
                    // The separator is removed so the search receives only the capitalized keyword
                    // text.
                    navigationDelegate.openSearchScreen(keywordTxt.text.toString().replace("  |  ", ""))
                }
                itemView.findViewById<LinearLayout>(R.id.bannerKeywordsContainer).addView(keywordTxt)

            }

        }

        // Updates the subscribe button state and matches the container width to it once laid out
        private fun drawSubscribeBtn(subStatus:Boolean, subscribeBtn: TextView, buttonContainer: FrameLayout){
            // True selects the subscribed label, background and checkbox icon; false selects the
            // subscribe label and plus icon.
            if (subStatus) {
                subscribeBtn.setText(R.string.str_state_subscribed)
                subscribeBtn.setBackgroundResource(R.drawable.show_subscribe_btn_bg)
                subscribeBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        subscribeBtn.context,
                        R.drawable.checkbox
                    ), null, null, null
                )
            } else {
                subscribeBtn.setText(R.string.str_state_subscribe)
                subscribeBtn.setBackgroundResource(R.drawable.show_subscribe_state_btn_bg)
                subscribeBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        subscribeBtn.context,
                        R.drawable.plus
                    ), null, null, null
                )
            }
            // Posting waits until the button has been laid out with its new text, so the measured
            // width is real when the container is resized to match.
            subscribeBtn.post {
                buttonContainer.setWidth(subscribeBtn.width)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        return BannerViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_home_show_banner, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // Indexes shows directly; position comes from getItemCount, so it stays within range.
        holder.bind(shows[position])
    }

    override fun getItemCount(): Int {
        return shows.size
    }

    fun updateShowState(bannerShowId: Int) {
        // Finds the first show with this id. If no show has the id, the index is -1 and nothing is
        // redrawn. If several shows share it, only the first is redrawn.
        val showIndex = shows.map { it.id }.indexOf(bannerShowId)
        if (showIndex != -1) {
            notifyItemChanged(showIndex)
        }
    }
}
