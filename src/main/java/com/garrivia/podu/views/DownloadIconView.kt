/*
 * Sets an episode's download icon from a status code, and makes a click run the given action only
 * when the episode is neither downloaded nor downloading.
 */
package com.garrivia.podu.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.DownloadStatus

/**
 * Download button of an episode: shows its DownloadStatus state and runs the action only while the
 * episode is not downloaded.
 */
class DownloadIconView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Any code other than the downloaded and in-progress ones counts as not downloaded, unknown
     * values included. Clearing the listener in those two branches drops an action left from an
     * earlier call.
     */
    fun setIconState(state: Int, action: () -> Unit) {
        when (state) {
            DownloadStatus.DOWNLOADED.state -> {
                setImageResource(R.drawable.ic_download_notification_done)
                setOnClickListener(null)
            }
            DownloadStatus.IN_PROGRESS.state -> {
                setImageResource(R.drawable.ic_player_buffer)
                setOnClickListener(null)
            }
            else -> {
                setImageResource(R.drawable.ic_download)
                setOnClickListener { action() }
            }
        }
    }
}
