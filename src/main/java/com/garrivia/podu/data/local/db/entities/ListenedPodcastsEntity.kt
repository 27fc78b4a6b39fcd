/*
 * Room row for one listened podcast, keyed by a caller-given id, with updatedAt setting the list
 * order.
 */
package com.garrivia.podu.data.local.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.garrivia.podu.data.models.Podcast

@Entity(tableName = "listenedPodcasts")
data class ListenedPodcastsEntity(
    @PrimaryKey(autoGenerate = false)
    val id : Int,
    val podcast: Podcast,
    val updatedAt : Long
)
