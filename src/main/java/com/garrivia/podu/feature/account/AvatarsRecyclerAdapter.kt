/*
 * Shows avatar images in a RecyclerView, keeping the selection in each Avatar's own isSelected
 * flag, so the list passed in is state shared with its creator. A click on an image clears every
 * earlier selection, marks the tapped avatar, shows its tick and then calls updateAction. Callers
 * read the result through getSelectedAvatar.
 */
package com.garrivia.podu.feature.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Avatar
import com.garrivia.podu.utils.visible
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.views.SquareImageView

class AvatarsRecyclerAdapter(private val avatars: List<Avatar>,
                             private val updateAction: () -> Unit) : RecyclerView.Adapter<AvatarsRecyclerAdapter.AvatarItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarItemViewHolder {
        return AvatarItemViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_avatar, parent, false))
    }

    inner class AvatarItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(avatar: Avatar) {
            itemView.findViewById<SquareImageView>(R.id.avatarImage).apply {
                loadImageFromUrl(avatar.avatar_url)
            }
            // Visibility is set both ways because holders are recycled, and a reused view could
            // otherwise keep the tick of another avatar.
            itemView.findViewById<ImageView>(R.id.selectedAvatarTick).visibility =
                if (avatar.isSelected) View.VISIBLE else View.GONE

            itemView.findViewById<SquareImageView>(R.id.avatarImage).setOnClickListener {
                //remove all ticks
                removeAllTicks()
                avatar.isSelected = true
                // The tick is shown here directly because removeAllTicks only refreshed rows that
                // were selected before the click.
                itemView.findViewById<ImageView>(R.id.selectedAvatarTick).visible()
                updateAction()
            }
        }

        private fun removeAllTicks() {
            avatars.forEachIndexed { index, avatar ->
                if(avatar.isSelected) {
                    avatar.isSelected = false
                    // The refresh rebinds the row on a later layout pass, after isSelected has
                    // been updated, so a re-tapped avatar still shows its tick.
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Returns null when no avatar is flagged, which the fragment maps to -1.
     */
    fun getSelectedAvatar() = avatars.firstOrNull(){
        it.isSelected
    }

    override fun getItemCount(): Int {
        return avatars.size
    }

    override fun onBindViewHolder(holder: AvatarItemViewHolder, position: Int) {
        holder.bind(avatars[position])
    }
}
