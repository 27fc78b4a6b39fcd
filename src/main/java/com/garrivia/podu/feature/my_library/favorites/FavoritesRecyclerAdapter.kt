/*
 * Shows favorite podcasts in a RecyclerView as either a list or a grid, chosen by displayType.
 * onCreateViewHolder and onBindViewHolder both switch on displayType, so the holder that gets
 * created and the holder type that gets cast must agree. Each holder fills its row from one
 * Podcast and sends taps to the delegate: the heart icon goes to favClicked and the row itself
 * goes to playPodcast. The owner changes the shown data through addFavorites,
 * removePodcastFromList and forceTogglePodcastFavStatus.
 */
package com.garrivia.podu.feature.my_library.favorites

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.utils.ViewUtil
import com.garrivia.podu.utils.changeFavResource
import com.garrivia.podu.utils.convertNumbersToArabic
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.setWidthAndHeight
import com.garrivia.podu.views.PodcastView

// displayType: 18 = list, 19 = grid
class FavoritesRecyclerAdapter(
    private var podcasts: MutableList<Podcast> = mutableListOf(),
    private val actionsDelegate: PodcastView.EpisodeActionsDelegate,
    private var displayType: Int = 18,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The layout is picked from displayType, not from viewType, so every row shares one layout.
     * Any value other than 18 or 19 falls back to the list layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (displayType) {
            18 -> LinearViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_downloaded_podcast_list, parent, false))
            19 -> GridViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_downloaded_podcast_grid, parent, false))
            else -> LinearViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_downloaded_podcast_list, parent, false))
        }
    }

    override fun getItemCount() = podcasts.size

    /**
     * Only stores the new type and asks for the existing rows to be rebound. No notification is
     * sent when the list is empty.
     */
    fun setNewDisplayType(newDisplayType: Int) {
        displayType = newDisplayType
        if (podcasts.isNotEmpty())
            notifyItemRangeChanged(0, podcasts.size)
    }

    inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(podcast: Podcast) = with(itemView)
        {
            // Use the podcast's own image only when it has one, otherwise fall back to the show's image
            val profileImgUrl = if (!podcast.profilePicExtension.isNullOrBlank()) podcast.profileImgUrl
                else podcast.show?.profileImgUrl
            findViewById<ImageView>(R.id.podcastImageList).loadImageFromUrl(profileImgUrl)
            findViewById<TextView>(R.id.tvTitleList).text = podcast.title
            findViewById<TextView>(R.id.tvDescList).text = podcast.description
            findViewById<TextView>(R.id.tvDurationList).text = podcast.audioDuration.convertNumbersToArabic()
            findViewById<TextView>(R.id.tvMbSizeList).gone()
            findViewById<ImageView>(R.id.ivDeleteList).changeFavResource(podcast)
            // Tapping the icon first tells the delegate. The icon is then redrawn at once only
            // when a user is logged in, and otherwise it is left as it was.
            findViewById<ImageView>(R.id.ivDeleteList).setOnClickListener {
                actionsDelegate.favClicked(podcast.id)
                if(SharedPref.hasUserLoggedIn())
                    findViewById<ImageView>(R.id.ivDeleteList).changeFavResource(podcast)
            }

            // A tap anywhere else on the row starts playback of this podcast.
            setOnClickListener {
                actionsDelegate.playPodcast(podcast)
            }
        }
    }

    inner class GridViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(podcast: Podcast) = with(itemView)
        {
            // Use the podcast's own image only when it has one, otherwise fall back to the show's image
            val profileImgUrl = if (!podcast.profilePicExtension.isNullOrBlank()) podcast.profileImgUrl
                else podcast.show?.profileImgUrl
            findViewById<ImageView>(R.id.podcastImage).loadImageFromUrl(profileImgUrl)
            findViewById<TextView>(R.id.tvTitle).text = podcast.title
            findViewById<TextView>(R.id.tvDesc).text = podcast.description
            findViewById<TextView>(R.id.tvDuration).text = podcast.audioDuration.convertNumbersToArabic()
            findViewById<TextView>(R.id.tvMbSize).gone()
            // Resizes the icon to 33 by 28 dp, converted to pixels, before its image is set.
            findViewById<ImageView>(R.id.ivMore).setWidthAndHeight(ViewUtil.dpToPx(33), ViewUtil.dpToPx(28))
            findViewById<ImageView>(R.id.ivMore).changeFavResource(podcast)
            findViewById<ImageView>(R.id.ivMore).setOnClickListener {
                actionsDelegate.favClicked(podcast.id)
                if(SharedPref.hasUserLoggedIn())
                    findViewById<ImageView>(R.id.ivMore).changeFavResource(podcast)
            }

            setOnClickListener {
                actionsDelegate.playPodcast(podcast)
            }
        }
    }

    /**
     * The value 18 binds a list holder, and every other value binds a grid holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (displayType) {
            18 ->  (holder as LinearViewHolder).bind(podcasts[position])
            else -> (holder as GridViewHolder).bind(podcasts[position])
        }
    }

    fun forceTogglePodcastFavStatus(podcastId: Int) {
        // Finds the row with a linear scan over ids and takes the first match. It flips the
        // app-wide favorite state and then rebinds that row so its icon is redrawn.
        val pos = podcasts.map { it.id }.indexOf(podcastId)
        PoduApplication.toggleFav(podcastId)
        notifyItemChanged(pos)
    }

    fun removePodcastFromList(podcastId: Int): Boolean {
        // An unknown id leaves the list and the adapter unchanged.
        val pos = podcasts.map { it.id }.indexOf(podcastId)
        if (pos != -1) {
            podcasts.removeAt(pos)
            notifyItemRemoved(pos)
        }
        // Returns whether the list is now empty. For example, removing the only podcast returns
        // true.
        return podcasts.isEmpty()
    }

    /**
     * Replaces the contents in place, keeping the same list instance, and then redraws every row.
     */
    fun addFavorites(newList: List<Podcast>) {
        podcasts.clear()
        podcasts.addAll(newList)
        notifyDataSetChanged()
    }
}
