/*
 * Lists a category's shows as detail rows and, for users who are not plus users, adds one banner
 * ad row after the last show. Row type comes from position alone: the position equal to the show
 * count is the ad row, and every other position is the show at the same list index. Each show row
 * reads its subscription icon from PoduApplication when it is bound, so redrawing a row picks up a
 * changed status.
 */
package com.garrivia.podu.feature.shows.category_details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.AdPlace
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.ads.AdBannerItemViewHolder
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.views.ShowView

class CategoryDetailsShowsRecyclerAdapter(private val shows: List<Show>, val showActionsDelegate: ShowView.ShowActionsDelegate, private val isPlusUser : Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return getAdapterSize()
    }


    companion object{
        /**
         * Any view type other than AD_ITEM_TYPE creates a show row in onCreateViewHolder.
         */
        const val AD_ITEM_TYPE = 2
        const val NORMAL_ITEM_TYPE = 1
    }

    override fun getItemViewType(position: Int): Int {
        return getCorrectItemViewType(position)
    }


    /**
     * A show's list index equals its adapter position because the only ad row comes after every
     * show. A show not in this list changes no row.
     */
    fun softTogglePodcastSubStatus(id: Int) {
        val index: Int = shows.map { it.id }.indexOf(id)
        if (index != -1) notifyItemChanged(index)
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            AD_ITEM_TYPE -> AdBannerItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_google_banner_ad, parent, false))
            else -> CatDetailsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_show_details, parent, false))
        }
    }

    /**
     * Show holders only receive positions below shows.size, so indexing shows here stays in range.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is CatDetailsViewHolder -> holder.bind(shows[position])
            is AdBannerItemViewHolder -> holder.bind(adPlace =  AdPlace.PodcastsCategoriesAdUnit)
        }
    }

    inner class CatDetailsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(show: Show) {
            itemView.findViewById<ImageView>(R.id.showImage).loadImageFromUrl(
                show.profileImgUrl
            )

            itemView.findViewById<TextView>(R.id.showTitle).text = show.title

            itemView.findViewById<TextView>(R.id.showDetails).text = show.description

            changeSubResource(show)

            // The subscribe button only reports the id; this row's icon changes only when the list
            // is told to redraw the row.
            itemView.findViewById<FrameLayout>(R.id.showSubBtnActionContainer).setOnClickListener {
                showActionsDelegate.subClicked(show.id)
            }

            // Tapping elsewhere on the row opens the show.
            itemView.setOnClickListener {
                showActionsDelegate.openShow(show)
            }
        }

        private fun changeSubResource(show: Show?) {
            // The icon is chosen from the app-wide subscription state, not from a field of the
            // show.
            if(PoduApplication.checkSubStatus(show?.id)) {
                itemView.findViewById<ImageView>(R.id.showSubBtn).setImageResource(R.drawable.thumb_subs)
            }else {
                itemView.findViewById<ImageView>(R.id.showSubBtn).setImageResource(R.drawable.thumb_subs2)
            }
        }

    }

    // Non-plus users get one extra trailing row for the banner ad
    private fun getAdapterSize() : Int {
        // For example, five shows give six rows for a non-plus user and five rows for a plus user.
        return if(isPlusUser) {
            shows.size
        } else {
            shows.size + 1
        }
    }

    private fun getCorrectItemViewType(position: Int): Int {
        return if(isPlusUser.not()) {
            // With five shows and no plus status, positions 0 to 4 are shows and position 5 is the
            // ad.
            if(position == shows.size){
                AD_ITEM_TYPE
            } else
                NORMAL_ITEM_TYPE
        } else {
            NORMAL_ITEM_TYPE
        }
    }


}
