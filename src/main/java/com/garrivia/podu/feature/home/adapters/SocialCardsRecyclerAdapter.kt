/*
 * Shows social cards in a RecyclerView, one item_social_card row per entry, and reports taps
 * through a SocialCardActionsDelegate. Each bind fills the title text and icon from the card and
 * sets a click listener that passes that card to the delegate.
 */
package com.garrivia.podu.feature.home.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.SocialCardInfo

class SocialCardsRecyclerAdapter(
    private val socialCards: List<SocialCardInfo>,
    private val socialCardActionsDelegate: SocialCardActionsDelegate
) : RecyclerView.Adapter<SocialCardsRecyclerAdapter.SocialCardViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SocialCardViewHolder {
        return SocialCardViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_social_card, parent, false)
        )
    }

    override fun onBindViewHolder(holder: SocialCardViewHolder, position: Int) {
        holder.bind(socialCards[position])
    }

    override fun getItemCount(): Int {
        return socialCards.size
    }

    inner class SocialCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(cardInfo: SocialCardInfo) {
            itemView.findViewById<TextView>(R.id.tvTitle).text = cardInfo.message
            // The icon field is used as a drawable resource id.
            itemView.findViewById<ImageView>(R.id.ivSocial).setImageResource(cardInfo.icon)

            // The listener is replaced on each bind, so a recycled row reports only the card it
            // currently shows.
            itemView.setOnClickListener {
                socialCardActionsDelegate.onSocialCardClicked(cardInfo)
            }
        }
    }
}
