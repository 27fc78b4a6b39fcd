/*
 * Shows a bottom sheet with the episode now playing and two reorderable lists: the playlist queue
 * and the custom queue, each backed by a list held in PlayerManager. Tapping a queued episode goes
 * through completeSelectedPodcastAction, which trims that queue, starts the episode through the
 * delegate and redraws the header. Dragging and left swipes edit the lists in place, and after
 * each edit the index of the playing episode is looked up again by id. Only custom-queue changes
 * are saved through DataManager. A list that becomes empty has its title and list views hidden.
 */
package com.garrivia.podu.views.bottom_sheets.queue_sheet

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.getRemainingOfPodcasts
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.visible
import com.garrivia.podu.views.podcast_details_view.PodcastDetailsView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.woxthebox.draglistview.DragListView
import com.woxthebox.draglistview.swipe.ListSwipeHelper
import com.woxthebox.draglistview.swipe.ListSwipeItem

class PodcastsQueueBottomSheet @JvmOverloads constructor(
    private var playingPodcast: Podcast? = null,
    private val podcastDetailsActionsDelegate: PodcastDetailsView.PodcastPlayerActionsDelegate? = null,
    private val dismissAction: () -> Unit = {}
) : BottomSheetDialogFragment() {

    // Built lazily on first access, which happens in setupPlaylistAdapter during onViewCreated, so
    // it receives the PlayerManager playlist list as it stands at that point.
    private val playlistQueueAdapter by lazy {
        PlaylistQueueRecyclerAdapter(
            PlayerManager.listOfCurrentPlaylistPodcastsPlaying,
            R.id.ivDragAction,
            false,
            QueueType.PLAYLIST
        ) { selectedPodcast, queueType ->
            completeSelectedPodcastAction(selectedPodcast, queueType)
        }
    }
    private val customQueueAdapter by lazy {
        PlaylistQueueRecyclerAdapter(
            PlayerManager.listOfCurrentQueuePodcastsPlaying,
            R.id.ivDragAction,
            false,
            QueueType.CUSTOM
        ) { selectedPodcast, queueType ->
            completeSelectedPodcastAction(selectedPodcast, queueType)
        }
    }

    // The playlist and custom branches work the same way, except that only the custom queue is
    // saved. Any other QueueType value skips the list update but still starts the episode and
    // refreshes the header.
    private fun completeSelectedPodcastAction(selectedPodcast: Podcast, queueType: QueueType) {
        when (queueType) {
            QueueType.PLAYLIST -> {
                // The list returned by getRemainingOfPodcasts is copied to a mutable list and
                // shared by PlayerManager and the adapter, so later drags and swipes change one
                // list object.
                val remainingOfPodcasts =
                    playlistQueueAdapter.itemList.getRemainingOfPodcasts(selectedPodcast).toMutableList()
                PlayerManager.listOfCurrentPlaylistPodcastsPlaying = remainingOfPodcasts
                playlistQueueAdapter.itemList = remainingOfPodcasts
                if (remainingOfPodcasts.isEmpty()) {
                    hidePlaylistQueueViews()
                }
            }
            QueueType.CUSTOM -> {
                val remainingOfPodcasts =
                    customQueueAdapter.itemList.getRemainingOfPodcasts(selectedPodcast).toMutableList()
                PlayerManager.listOfCurrentQueuePodcastsPlaying = remainingOfPodcasts
                customQueueAdapter.itemList = remainingOfPodcasts
                // Saves the trimmed custom queue so it is still there later; the playlist branch
                // saves nothing.
                DataManager.addNewCustomQueuePodcasts(remainingOfPodcasts)

                if (remainingOfPodcasts.isEmpty()) {
                    hideCustomQueueViews()
                }
            }
            else -> {}
        }

        // Runs after the lists are trimmed, so the player starts from queues that already reflect
        // the choice. playingPodcast is then updated so the header and later index lookups follow
        // the new episode.
        podcastDetailsActionsDelegate?.playPodcastFromQueue(selectedPodcast)
        playingPodcast = selectedPodcast
        setupCurrentlyPlayingPodcast()
    }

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
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_podcasts_queue, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the dialog is not a BottomSheetDialog, the cast gives null and the sheet keeps its
        // default state.
        val dialog = dialog as? BottomSheetDialog
        val bottomSheetBehavior: BottomSheetBehavior<FrameLayout>? = dialog?.behavior
        // Expanded state opens the sheet at full height instead of its collapsed peek height.
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED

        // Runs here and not earlier because every setup step calls requireView(), which throws
        // before onCreateView has returned a view.
        setupQueueList()

        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            dismiss()
        }

        // Clears the shared PlayerManager list and the saved custom queue before hiding the views,
        // so the player and storage both stop holding the cleared episodes.
        requireView().findViewById<TextView>(R.id.btnClearCustomQueue).setOnClickListener {
            PlayerManager.listOfCurrentQueuePodcastsPlaying.clear()
            DataManager.removeAllCustomQueuePodcasts()
            hideCustomQueueViews()
        }
    }

    private fun setupQueueList() {
        setupCurrentlyPlayingPodcast()
        setupPlaylistAdapter()
        setupQueueListAdapter()
    }

    private fun setupCurrentlyPlayingPodcast() {
        // With no playing episode, the header keeps the values from the layout.
        playingPodcast?.apply {
            requireView().findViewById<ImageView>(R.id.podcastImage).loadImageFromUrl(
                if (profilePicExtension.isNullOrBlank()) {
                    this.show?.profileImgUrl
                } else {
                    this.profileImgUrl
                }
            )
            requireView().findViewById<TextView>(R.id.episodeTitle).text = this.title
            requireView().findViewById<TextView>(R.id.podcastTitle).text = this.show?.title
        }
    }

    private fun setupPlaylistAdapter() {
        // An empty playlist hides its section and returns before any adapter or listener is
        // attached.
        if (playlistQueueAdapter.itemList.isEmpty()) {
            hidePlaylistQueueViews()
            return
        }
        requireView().findViewById<TextView>(R.id.tvPlaylistQueue).visible()
        requireView().findViewById<DragListView>(R.id.rvPlaylistQueue).apply {
            visible()
            setLayoutManager(LinearLayoutManager(requireContext()))
            // The second argument to setAdapter is the DragListView flag for dragging with a
            // handle. The handle is the R.id.ivDragAction view passed to the adapter.
            setAdapter(playlistQueueAdapter, true)
            setCanDragVertically(true)
            setCanDragHorizontally(false)

            recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Turning off nested scrolling lets the sheet's scrolling container handle scroll
                // gestures instead of the list. The property exists only from Lollipop on.
                isNestedScrollingEnabled = false
            }

            setDragListListener(object : DragListView.DragListListenerAdapter() {
                override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                    // Reordering can change where the playing episode sits, so its index is found
                    // again by id. indexOfFirst gives -1 when no item matches.
                    PlayerManager.indexOfPlayingPodcast =
                        PlayerManager.listOfCurrentPodcastsPlaying.indexOfFirst { it.id == playingPodcast?.id }
                }
            })
            setSwipeListener(object : ListSwipeHelper.OnSwipeListenerAdapter() {
                override fun onItemSwipeEnded(
                    item: ListSwipeItem?,
                    swipedDirection: ListSwipeItem.SwipeDirection
                ) {
                    // Only a left swipe removes an item. Other directions leave the list as it
                    // was.
                    if (swipedDirection == ListSwipeItem.SwipeDirection.LEFT) {
                        // The swiped row's tag must hold its Podcast. If the tag is null or the
                        // cast gives null, the swipe is ignored.
                        val toRemovePodcast = item?.tag as Podcast? ?: return
                        adapter.removeItem(adapter.getPositionForItem(toRemovePodcast))
                        PlayerManager.indexOfPlayingPodcast =
                            PlayerManager.listOfCurrentPodcastsPlaying.indexOfFirst { it.id == playingPodcast?.id }
                        // Checks the PlayerManager list after the adapter removal to decide
                        // whether the section should be hidden.
                        if (PlayerManager.listOfCurrentPlaylistPodcastsPlaying.isEmpty()) {
                            hidePlaylistQueueViews()
                        }
                    }
                }
            })
        }
    }

    private fun hidePlaylistQueueViews() {
        requireView().findViewById<TextView>(R.id.tvPlaylistQueue).gone()
        requireView().findViewById<DragListView>(R.id.rvPlaylistQueue).gone()
    }

    // Mirrors setupPlaylistAdapter, adds the Clear button to the section's views, and saves each
    // change through DataManager.
    private fun setupQueueListAdapter() {
        if (customQueueAdapter.itemList.isEmpty()) {
            hideCustomQueueViews()
            requireView().findViewById<TextView>(R.id.btnClearCustomQueue).gone()
            return
        }
        requireView().findViewById<TextView>(R.id.tvNextQueue).visible()
        requireView().findViewById<DragListView>(R.id.rvCustomQueue).apply {
            visible()
            requireView().findViewById<TextView>(R.id.btnClearCustomQueue).visible()
            setLayoutManager(LinearLayoutManager(requireContext()))
            setAdapter(customQueueAdapter, true)
            setCanDragVertically(true)
            setCanDragHorizontally(false)

            recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isNestedScrollingEnabled = false
            }

            setDragListListener(object : DragListView.DragListListenerAdapter() {
                override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                    PlayerManager.indexOfPlayingPodcast =
                        PlayerManager.listOfCurrentPodcastsPlaying.indexOfFirst { it.id == playingPodcast?.id }
                    // Saves the order held in PlayerManager after the drag, so the stored custom
                    // queue matches what is shown.
                    DataManager.addNewCustomQueuePodcasts(PlayerManager.listOfCurrentQueuePodcastsPlaying)
                }
            })
            setSwipeListener(object : ListSwipeHelper.OnSwipeListenerAdapter() {
                override fun onItemSwipeEnded(
                    item: ListSwipeItem?,
                    swipedDirection: ListSwipeItem.SwipeDirection
                ) {
                    if (swipedDirection == ListSwipeItem.SwipeDirection.LEFT) {
                        val toRemovePodcast = item?.tag as Podcast? ?: return
                        adapter.removeItem(adapter.getPositionForItem(toRemovePodcast))
                        PlayerManager.indexOfPlayingPodcast =
                            PlayerManager.listOfCurrentPodcastsPlaying.indexOfFirst { it.id == playingPodcast?.id }
                        // Removes the episode from storage by id after it is gone from the
                        // adapter, so storage and list stay aligned.
                        DataManager.removeCustomQueuePodcast(toRemovePodcast.id)
                        if (PlayerManager.listOfCurrentQueuePodcastsPlaying.isEmpty()) {
                            hideCustomQueueViews()
                        }
                    }
                }
            })
        }
    }

    private fun hideCustomQueueViews() {
        requireView().findViewById<TextView>(R.id.tvNextQueue).gone()
        requireView().findViewById<DragListView>(R.id.rvCustomQueue).gone()
        // Hides the Clear button with the section, since nothing is left to clear.
        requireView().findViewById<TextView>(R.id.btnClearCustomQueue).gone()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the framework has closed the dialog. It also runs when a recreated sheet
        // closes itself in onCreate, where it is the default no-op.
        dismissAction()
    }
}
