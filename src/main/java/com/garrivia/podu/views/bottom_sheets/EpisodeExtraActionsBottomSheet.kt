package com.garrivia.podu.views.bottom_sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.DownloadStatus
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.views.DownloadIconView
import com.garrivia.podu.views.PodcastView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Every action needs playingPodcast. With null, the download paths download nothing and "add to
 * queue" does nothing.
 */
class EpisodeExtraActionsBottomSheet(
  private val playingPodcast: Podcast? = null,
  private val podcastDownloadAction: PodcastView.EpisodeActionsDelegate? = null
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
    return inflater.inflate(R.layout.bottom_sheet_episode_extra_actions, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val dialog = dialog as? BottomSheetDialog
    dialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    setActions()
  }

  private fun setActions() {
    playingPodcast?.let { podcast ->
      requireView().findViewById<DownloadIconView>(R.id.ivDownloadIcon)
        .setIconState(podcast.downloadStatus) {
          podcastDownloadAction?.downloadPodcast(podcast)
          dismiss()
        }
    }

    // Second setIconState on the same view, based on realDownloadState. With no podcast it falls
    // back to NOT_DOWNLOADED, and a tap with no podcast downloads nothing.
    requireView().findViewById<DownloadIconView>(R.id.ivDownloadIcon)
      .setIconState(playingPodcast?.getRealDownloadState() ?: DownloadStatus.NOT_DOWNLOADED.state) {
        playingPodcast?.let { podcastDownloadAction?.downloadPodcast(it) }
        dismiss()
      }
    requireView().findViewById<TextView>(R.id.btnDownload).setOnClickListener {
      // Download is requested only while the episode is not downloaded, but the sheet closes
      // either way.
      if (playingPodcast?.getRealDownloadState() == DownloadStatus.NOT_DOWNLOADED.state)
        playingPodcast?.let { podcastDownloadAction?.downloadPodcast(it) }
      dismiss()
    }

    requireView().findViewById<TextView>(R.id.btnAddToQueue).setOnClickListener {
      // With no podcast the sheet stays open.
      if (playingPodcast != null) {
        PlayerManager.addPodcastToCustomQueue(playingPodcast)
        dismiss()
      }
    }


  }
}
