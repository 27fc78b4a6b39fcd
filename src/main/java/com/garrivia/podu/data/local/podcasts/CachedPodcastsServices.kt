/*
 * Stores podcasts in three database tables (listened, custom queue and downloaded) through the app
 * database's podcasts DAO, and reads them back as Rx streams of Podcast unwrapped from their
 * entity rows. Writes are fire-and-forget: they either subscribe on the io scheduler with empty
 * handlers or run on a bare Thread, so callers get no result or error. The listened row also
 * carries download state, so adding or removing a download reads that row and saves it again with
 * a new downloadStatus. Downloaded ids are also kept in a shared-preference string as "--id--"
 * segments.
 */
package com.garrivia.podu.data.local.podcasts

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.local.db.entities.CustomQueuePodcastsEntity
import com.garrivia.podu.data.local.db.entities.DownloadedPodcastsEntity
import com.garrivia.podu.data.local.db.entities.ListenedPodcastsEntity
import com.garrivia.podu.data.models.DownloadStatus
import com.garrivia.podu.data.models.Podcast
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class CachedPodcastsServices : ICachedPodcastsServices {

    /*
    * ##################################################################################################################
    *                                                  Listening
    * ##################################################################################################################
    * */

    override fun addListenedPodcast(podcast: Podcast, newProgress: Long, updateTimeStamp: Long) {
        // The write runs on the io scheduler, and both handlers are empty, so a failed insert goes
        // unnoticed.
        PoduApplication.appDataBase.podcastsDao().insertListenedPodcast(
            ListenedPodcastsEntity(
                podcast.id,
                podcast.apply {
                    this.durationListenedInMillis = newProgress
                },
                updateTimeStamp
            )
        ).subscribeOn(Schedulers.io()).subscribeBy(onSuccess = { }, onError = { })

    }

    /**
     * Only downloadStatus is taken from the argument; the stored progress and updatedAt are kept.
     */
    override fun updateListenedPodcastDownloadState(podcast: Podcast) {
        getListenedPodcastById(podcast.id)
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    it?.podcast?.apply {
                        this.downloadStatus = podcast.downloadStatus
                        // Passing the stored updatedAt stops the default current time from
                        // replacing the row's timestamp.
                        this@CachedPodcastsServices.addListenedPodcast(
                            this,
                            durationListenedInMillis,
                            it.updatedAt
                        )
                    }
                },
                { it.printStackTrace() }
            )
    }

    /*
    * ##################################################################################################################
    *                                                  Custom Queue
    * ##################################################################################################################
    * */


    override fun addCustomQueuePodcast(podcast: Podcast) {
        // Each queue row is stamped with the time it is added.
        PoduApplication.appDataBase.podcastsDao().insertPodcastToCustomQueue(
            CustomQueuePodcastsEntity(podcast.id, podcast, System.currentTimeMillis())
        )
            .subscribeOn(Schedulers.io())
            .subscribeBy(onSuccess = { }, onError = { })
    }

    override fun addNewCustomQueuePodcasts(podcasts: List<Podcast>) {
        // The DAO call runs on a new thread, off the caller's thread; the map runs in list order,
        // so the stamps never decrease along the list.
        Thread {
            PoduApplication.appDataBase.podcastsDao().replaceAllCustomQueuePodcasts(
                podcasts.map {
                    CustomQueuePodcastsEntity(it.id, it, System.currentTimeMillis())
                }
            )
        }.start()
    }


    override fun removeCustomQueuePodcast(podcastId: Int) {
        Thread {
            PoduApplication.appDataBase.podcastsDao().deleteCustomQueuePodcast(podcastId)
        }.start()
    }

    override fun removeAllCustomQueuePodcasts() {
        Thread {
            PoduApplication.appDataBase.podcastsDao().deleteAllCustomQueuePodcast()
        }.start()
    }

    override fun getCustomQueuePodcasts(): Observable<List<Podcast>> {
        // Unwraps each row into its Podcast, keeping the DAO's emission and row order.
        return PoduApplication.appDataBase.podcastsDao().getCustomQueuePodcasts().map { rows -> rows.map { it.podcast } }
    }

    /*
    * ##################################################################################################################
    *                                                  Downloaded
    * ##################################################################################################################
    * */


    override fun addDownloadedPodcast(podcast: Podcast) {
        // This overwrites publish_date on the caller's object, before it is saved, with the
        // download time as a millis string.
        podcast.publish_date = System.currentTimeMillis().toString()
        // Only after the insert succeeds is "--id--" appended to the prefs string (e.g. "--3--"
        // plus id 7 gives "--3----7--"), and then the listened row is marked downloaded.
        PoduApplication.appDataBase.podcastsDao().insertDownloadedPodcast(
            DownloadedPodcastsEntity(podcast.id, podcast, System.currentTimeMillis())
        )
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = { },
                onSuccess = {
                    val str = SharedPref.getStringFromSharedPrefs("DOWNLOADED_PODCASTS_IDS_KEY")
                    SharedPref.saveStringToSharedPrefs(
                        "DOWNLOADED_PODCASTS_IDS_KEY",
                        "$str--${podcast.id}--"
                    )
                    this@CachedPodcastsServices.getListenedPodcastById(podcast.id)
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                            {
                                // A listened row is updated only if one exists, and its updatedAt
                                // is kept.
                                it?.podcast?.apply {
                                    downloadStatus = DownloadStatus.DOWNLOADED.state
                                    this@CachedPodcastsServices.addListenedPodcast(
                                        this,
                                        durationListenedInMillis,
                                        it.updatedAt
                                    )
                                }
                            },
                            { it.printStackTrace() }
                        )

                }
            )
    }

    /**
     * The listened-row update and the delete below are two separate async paths with no order
     * between them.
     */
    override fun removeDownloadedPodcast(podcastId: Int) {
        this@CachedPodcastsServices.getListenedPodcastById(podcastId)
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    // No timestamp is passed here, so updatedAt becomes the current time.
                    it?.podcast?.apply {
                        downloadStatus = DownloadStatus.NOT_DOWNLOADED.state
                        this@CachedPodcastsServices.addListenedPodcast(
                            this,
                            durationListenedInMillis
                        )
                    }
                },
                { it.printStackTrace() }
            )

        Thread {
            PoduApplication.appDataBase.podcastsDao().deleteDownloadedPodcast(podcastId)
            // Because each id is wrapped as "--id--", removing 7 turns "--3----7--" into "--3--"
            // and cannot match "--17--".
            val str =
                SharedPref.getStringFromSharedPrefs("DOWNLOADED_PODCASTS_IDS_KEY")
                    .replace("--${podcastId}--", "")
            SharedPref.saveStringToSharedPrefs(
                "DOWNLOADED_PODCASTS_IDS_KEY",
                str
            )
        }.start()
    }


    /**
     * Unlike the other writes, this calls the DAO directly, with no scheduler or thread.
     */
    override fun removeListenedPodcast(podcastId: Int) {
        PoduApplication.appDataBase.podcastsDao().deleteListenedPodcast(podcastId)
    }

    override fun getListenedPodcasts(): Observable<List<Podcast>> {
        return PoduApplication.appDataBase.podcastsDao().getListenedPodcasts().map { rows -> rows.map { it.podcast } }
    }

    override fun getDownloaded(): Observable<List<Podcast>> {
        return PoduApplication.appDataBase.podcastsDao().getDownloadedPodcasts().map { rows -> rows.map { it.podcast } }
    }

    /**
     * The DAO's Single is returned as is; the callers in this class subscribe to it on the io
     * scheduler.
     */
    override fun getListenedPodcastById(id: Int): Single<ListenedPodcastsEntity> {
        return PoduApplication.appDataBase.podcastsDao().getListenedPodcastEntityById(id)
    }

    override fun getDownloadPodcastById(id: Int): Single<Podcast> {
        return PoduApplication.appDataBase.podcastsDao().getDownloadedPodcastEntityById(id).map { it.podcast }
    }
}
