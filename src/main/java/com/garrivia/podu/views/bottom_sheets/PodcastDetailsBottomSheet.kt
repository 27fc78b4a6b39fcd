/*
 * Shows one episode's image, show title and episode title. It offers four actions: add to queue,
 * open the show, play, and open episode details. Each action has an icon trigger and a text
 * trigger wired to the same private method. That method needs a non-null playingPodcast and closes
 * the sheet afterwards. @JvmOverloads gives Java callers overloads that leave out trailing
 * arguments.
 */
package com.garrivia.podu.views.bottom_sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.views.PodcastView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PodcastDetailsBottomSheet @JvmOverloads constructor(
  private val playingPodcast: Podcast? = null,
  private val actionsDelegate: PodcastView.EpisodeActionsDelegate? = null,
  private val sectionType: Int = -1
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
    return inflater.inflate(R.layout.bottom_sheet_podcast_details, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val dialog = dialog as? BottomSheetDialog
    dialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED

    initViews()
    setActions()
  }

  private fun initViews() {
    // Makes the card transparent and flat, so it draws no fill or shadow of its own inside the
    // sheet.
    requireView().findViewById<CardView>(R.id.rootCard).setCardBackgroundColor(Color.TRANSPARENT)
    requireView().findViewById<CardView>(R.id.rootCard).cardElevation = 0f
    // The episode's own image is used only when profilePicExtension is non-blank. A null or blank
    // extension, or a null podcast, falls back to the show's image URL, which may itself be null.
    requireView().findViewById<ImageView>(R.id.podcastImage).loadImageFromUrl(
      if (playingPodcast?.profilePicExtension.isNullOrBlank()) playingPodcast?.show?.profileImgUrl else playingPodcast?.profileImgUrl
    )
    // With no podcast or no show, the text is set to null, which a TextView shows as empty.
    requireView().findViewById<TextView>(R.id.tvShowName)?.text =
      playingPodcast?.show?.title
    requireView().findViewById<TextView>(R.id.tvPodcastName)?.text =
      playingPodcast?.title
  }

  private fun setActions() {
    requireView().findViewById<TextView>(R.id.btnAddToQueue).setOnClickListener {
      addToQueue()
    }
    requireView().findViewById<TextView>(R.id.btnGoToShow).setOnClickListener {
      goToShowDetails()
    }
    requireView().findViewById<TextView>(R.id.btnPlayPodcast).setOnClickListener {
      playPodcast()
    }

    requireView().findViewById<ImageView>(R.id.ivAddToQueue).setOnClickListener {
      addToQueue()
    }
    requireView().findViewById<ImageView>(R.id.ivGoToShow).setOnClickListener {
      goToShowDetails()
    }
    requireView().findViewById<ImageView>(R.id.ivPlayPodcast).setOnClickListener {
      playPodcast()
    }
    requireView().findViewById<ImageView>(R.id.ivEpisodeDetails).setOnClickListener {
      openPodcastDetails()
    }
    requireView().findViewById<TextView>(R.id.btnEpisodeDetails).setOnClickListener {
      openPodcastDetails()
    }
  }

  private fun openPodcastDetails() {
    playingPodcast?.let { podcast ->
      actionsDelegate?.openPodcastDetails(podcast)
      dismiss()
    }
  }

  private fun playPodcast() {
    playingPodcast?.let { podcast ->
      actionsDelegate?.playPodcast(podcast, sectionType = sectionType)
      dismiss()
    }
  }

  private fun goToShowDetails() {
    playingPodcast?.let { podcast ->
      podcast.show?.let { show ->
        actionsDelegate?.openDetails(show)
        dismiss()
      }
    }
  }

  private fun addToQueue() {
    playingPodcast?.let { podcast ->
      PlayerManager.addPodcastToCustomQueue(podcast)
      dismiss()
    }
  }
}
