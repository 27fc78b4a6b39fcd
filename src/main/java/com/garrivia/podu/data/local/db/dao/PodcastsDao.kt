/*
 * Reads and writes three podcast lists (custom queue, listened, downloaded), each a table of rows
 * keyed by id holding a Podcast and an updatedAt stamp. Inserts report the new row id through a
 * Single, list queries return Observables sorted newest first, and deletes run synchronously.
 * replaceAllCustomQueuePodcasts runs the clear and the bulk insert as one unit.
 */
package com.garrivia.podu.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.garrivia.podu.data.local.db.entities.CustomQueuePodcastsEntity
import com.garrivia.podu.data.local.db.entities.DownloadedPodcastsEntity
import com.garrivia.podu.data.local.db.entities.ListenedPodcastsEntity
import com.garrivia.podu.data.models.Podcast
import io.reactivex.Observable
import io.reactivex.Single

@Dao
abstract class PodcastsDao{

    /**
     * No conflict strategy means Room's default ABORT, so adding an id already in the queue fails
     * the Single instead of overwriting.
     */
    @Insert
    abstract fun insertPodcastToCustomQueue(customQueuePodcastsEntity: CustomQueuePodcastsEntity): Single<Long>

    @Insert
    abstract fun insertMultiplePodcastToCustomQueue(customQueuePodcastsEntity: List<CustomQueuePodcastsEntity>)

    @Query("DELETE FROM customQueuePodcasts WHERE id = :id")
    abstract fun deleteCustomQueuePodcast(id : Int)

    @Query("DELETE FROM customQueuePodcasts")
    abstract fun deleteAllCustomQueuePodcast()

    /**
     * Room re-emits whenever the table changes; the largest updatedAt comes first.
     */
    @Query("SELECT * FROM customQueuePodcasts ORDER BY updatedAt DESC")
    abstract fun getCustomQueuePodcasts():Observable<List<CustomQueuePodcastsEntity>>

    @Query("SELECT * FROM listenedPodcasts WHERE id = :id")
    abstract fun getListenedPodcastEntityById(id : Int): Single<ListenedPodcastsEntity>

    @Query("UPDATE listenedPodcasts SET podcast =:podcast WHERE id =:id")
    abstract fun updateListenedPodcastDownloadState(id : Int, podcast: Podcast)

    /**
     * REPLACE overwrites an existing row with the same id, so passing a newer updatedAt moves that
     * podcast to the top of getListenedPodcasts.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertListenedPodcast(listenedPodcastsEntity: ListenedPodcastsEntity): Single<Long>

    @Query("DELETE FROM listenedPodcasts WHERE id = :id")
    abstract fun deleteListenedPodcast(id : Int)

    @Query("SELECT * FROM listenedPodcasts ORDER BY updatedAt DESC")
    abstract fun getListenedPodcasts():Observable<List<ListenedPodcastsEntity>>

    @Query("SELECT * FROM downloadedPodcasts WHERE id = :id")
    abstract fun getDownloadedPodcastEntityById(id : Int): Single<DownloadedPodcastsEntity>


    @Insert
    abstract fun insertDownloadedPodcast(downloadedPodcastsEntity: DownloadedPodcastsEntity) : Single<Long>

    @Query("DELETE FROM downloadedPodcasts WHERE id = :id")
    abstract fun deleteDownloadedPodcast(id : Int)

    @Query("SELECT * FROM downloadedPodcasts ORDER BY updatedAt DESC")
    abstract fun getDownloadedPodcasts():Observable<List<DownloadedPodcastsEntity>>

    /**
     * Runs in one transaction, so observers never see the queue empty, and if the insert fails
     * (for example two entries sharing an id), the delete rolls back too.
     */
    @Transaction
    open fun replaceAllCustomQueuePodcasts(newPodcasts: List<CustomQueuePodcastsEntity>) {
        deleteAllCustomQueuePodcast()
        insertMultiplePodcastToCustomQueue(newPodcasts)
    }


}
