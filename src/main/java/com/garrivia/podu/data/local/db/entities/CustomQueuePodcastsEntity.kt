/*
 * Room row for one podcast in the custom queue, keyed by a caller-supplied id and ordered by
 * updatedAt.
 */
package com.garrivia.podu.data.local.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.garrivia.podu.data.models.Podcast

@Entity(tableName = "customQueuePodcasts")
data class CustomQueuePodcastsEntity(
    @PrimaryKey(autoGenerate = false)
    val id : Int,
    val podcast: Podcast,
    val updatedAt : Long
)
