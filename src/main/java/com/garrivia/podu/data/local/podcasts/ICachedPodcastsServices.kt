/*
 * Declares the local podcast cache: writes for listened, queued and downloaded podcasts, and Rx
 * reads that return them.
 */
package com.garrivia.podu.data.local.podcasts

import com.garrivia.podu.data.local.db.entities.ListenedPodcastsEntity
import com.garrivia.podu.data.models.Podcast
import io.reactivex.Observable
import io.reactivex.Single

interface ICachedPodcastsServices {

    /**
     * The default timestamp is taken at each call, so callers that want to keep a stored timestamp
     * must pass it explicitly.
     */
    fun addListenedPodcast(
        podcast: Podcast,
        newProgress: Long,
        updateTimeStamp: Long = System.currentTimeMillis()
    )

    fun updateListenedPodcastDownloadState(podcast: Podcast)

    fun addCustomQueuePodcast(podcast: Podcast)

    fun addNewCustomQueuePodcasts(podcasts: List<Podcast>)

    fun removeCustomQueuePodcast(podcastId: Int)

    fun removeAllCustomQueuePodcasts()

    fun getCustomQueuePodcasts(): Observable<List<Podcast>>

    fun addDownloadedPodcast(podcast: Podcast)

    fun removeDownloadedPodcast(podcastId: Int)

    fun removeListenedPodcast(podcastId: Int)

    fun getListenedPodcasts(): Observable<List<Podcast>>

    fun getDownloaded(): Observable<List<Podcast>>

    /**
     * Returns the whole entity, so callers also get its updatedAt along with the podcast.
     */
    fun getListenedPodcastById(id: Int): Single<ListenedPodcastsEntity>

    fun getDownloadPodcastById(id: Int): Single<Podcast>

}
