/*
 * List helpers for joining lists and for taking the podcasts that follow a selected one.
 */
package com.garrivia.podu.utils

import com.garrivia.podu.data.models.Podcast

fun <T> concatenate(vararg lists: List<T>): List<T> {
    return listOf(*lists).flatten().toMutableList()
}

fun List<Podcast>.getRemainingOfPodcasts(selectedPodcast: Podcast?): List<Podcast> {
    // No match or a null selection gives -1 + 1 = 0 and returns the whole list; a match on the
    // last item gives size and an empty list.
    val selectedPodcastIndex = this.indexOfFirst { podcast -> selectedPodcast?.let { podcast.id == selectedPodcast.id } == true } + 1
    return when {
        selectedPodcastIndex < size -> subList(selectedPodcastIndex, size)
        else -> mutableListOf<Podcast>()
    }
}
