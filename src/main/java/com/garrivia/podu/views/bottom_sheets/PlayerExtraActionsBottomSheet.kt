/*
 * Shows extra player actions for the playing podcast: marking it as a favorite and opening its
 * show's details. Each action has two triggers, an icon and a text button, that call the same
 * private method. Both actions need playingPodcast, and both go through
 * podcastDetailsActionsDelegate. Opening the show also needs a non-null show. Each action that
 * runs closes the sheet. With a null podcast, a tap does nothing and the sheet stays open.
 */
package com.garrivia.podu.views.bottom_sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.views.podcast_details_view.PodcastDetailsView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PlayerExtraActionsBottomSheet(
  private val playingPodcast: Podcast? = null,
  private val podcastDetailsActionsDelegate: PodcastDetailsView.PodcastPlayerActionsDelegate? = null
) :
  BottomSheetDialogFragment() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    // The system recreates a sheet with the no-argument constructor, without what it was given,
    // so a recreated one closes.
    if (savedInstanceState != null) dismiss()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.bottom_sheet_player_extra_actions, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val dialog = dialog as? BottomSheetDialog
    dialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED

    // The heart icon is set from the stored favorite state only when a podcast is present.
    // Otherwise it keeps the image it was inflated with.
    playingPodcast?.id?.let { changeFavResource(it) }

    setActions()
  }

  private fun setActions() {
    requireView().findViewById<ImageView>(R.id.ivFavIcon).setOnClickListener {
      addToFav()
    }
    requireView().findViewById<TextView>(R.id.btnAddToFav).setOnClickListener {
      addToFav()
    }

    requireView().findViewById<TextView>(R.id.btnGoToShow).setOnClickListener {
      goToShowDetails()
    }
    requireView().findViewById<ImageView>(R.id.ivGoToShow).setOnClickListener {
      goToShowDetails()
    }
  }

  private fun goToShowDetails() {
    playingPodcast?.let { podcast ->
      podcast.show?.let { show ->
        podcastDetailsActionsDelegate?.openShowDetails(show.id, false)
        dismiss()
      }
    }
  }

  private fun addToFav() {
    playingPodcast?.let { podcast ->
      val podcastId = podcast.id
      podcastDetailsActionsDelegate?.favoriteAPodcast(podcastId)
      // The icon is refreshed from PoduApplication.checkFavStatus after the delegate call. It
      // shows whatever that check reports at this moment, just before the sheet closes.
      changeFavResource(podcastId)
      dismiss()
    }
  }

  private fun changeFavResource(podcastId: Int) {
    if (PoduApplication.checkFavStatus(podcastId))
      requireView().findViewById<ImageView>(R.id.ivFavIcon)
        .setImageResource(R.drawable.ic_player_selected_fav)
    else
      requireView().findViewById<ImageView>(R.id.ivFavIcon)
        .setImageResource(R.drawable.ic_player_unselected_fav)
  }

}
