/*
 * Room row for one downloaded podcast; the caller supplies the id, and updatedAt sets the list
 * order.
 */
package com.garrivia.podu.data.local.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.garrivia.podu.data.models.Podcast

@Entity(tableName = "downloadedPodcasts")
data class DownloadedPodcastsEntity(
    @PrimaryKey(autoGenerate = false)
    val id : Int,
    val podcast: Podcast,
    val updatedAt : Long
)
