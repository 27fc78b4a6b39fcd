/*
 * Holds one episode as parsed from JSON by Moshi, and is Parcelable so it can be passed between
 * Android components. Beside the server fields it keeps local listening progress, download status,
 * file size and completion state, each with a default. Its helpers turn these fields into a free
 * flag, a download state, a listened percentage and a size in megabytes.
 */
package com.garrivia.podu.data.models

import android.os.Parcelable
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.utils.Constants
import com.garrivia.podu.utils.timeToSeconds
import com.squareup.moshi.Json
import kotlinx.parcelize.Parcelize

@Parcelize
data class Podcast(
    @Json(name = "id")
    val id: Int,

    @Json(name = "publish_date")
    var publish_date: String,

    @Json(name = "position")
    var position: Int,

    @Json(name = "title")
    val title: String,

    @Json(name = "description")
    val description: String,

    @Json(name = "blog_content")
    val blog_content: String?,

    @Json(name = "podcast_url")
    val podcast_url: String?,

    @Json(name = "profile_pic_extension")
    val profilePicExtension: String?,

    @Json(name = "profile_img_url")
    val profileImgUrl: String?,

    @Json(name = "audio_duration")
    val audioDuration: String,

    @Json(name = "keywords")
    val keywords: String,

    @Json(name = "season")
    val season: String?,

    @Json(name = "show")
    var show: Show?,

    @Json(name = "podcast_extension")
    val podcastExtension: String,

    @Json(name = "advertisement")
    val advertisement: Advertisement?,

    @Json(name = "active")
    val active: Int,

    @Json(name = "listens")
    val listens: Int,

    @Json(name = "hyperlink")
    val hyperLink: String?,

    var durationListenedInMillis: Long = 500L,

    var downloadStatus: Int = DownloadStatus.NOT_DOWNLOADED.state,

    var fileSizeKilobytes: Long = 0,

    /*
    0 for free episodes
     */
    val free: Int = 0,

    var isCompleted: Boolean = false,


) : Parcelable {

    fun isFreeEpisode(): Boolean {
        // Any nonzero value counts as not free.
        return free == 0
    }

    /**
     * Returns enum Int Value for Download State
     */
    fun getRealDownloadState(): Int {
        // A stored IN_PROGRESS is returned as is; otherwise the stored status is ignored and the
        // result is rechecked through PlusUserUtils by the id as a string.
        return if (downloadStatus != DownloadStatus.IN_PROGRESS.state) {
            if (PlusUserUtils.isPodcastDownloaded(id.toString())) {
                DownloadStatus.DOWNLOADED.state
            } else {
                DownloadStatus.NOT_DOWNLOADED.state
            }
        } else {
            DownloadStatus.IN_PROGRESS.state
        }
    }

    fun getListenedPercentage(): Float {
        // Listened milliseconds are divided by the duration in seconds times
        // Constants.MILLISECONDS. A zero duration gives an infinite or NaN result rather than an
        // error.
        return ((durationListenedInMillis.toFloat() / (audioDuration.timeToSeconds() * Constants.MILLISECONDS)) * 100)
    }

    fun getSizeInMb(): Float {
        // Divides the stored count by 1048576, so 2097152 gives 2.0.
        return fileSizeKilobytes / 1048576f
    }

}
