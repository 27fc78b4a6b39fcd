/*
 * Base paging source that loads Podcast items keyed by Int page numbers. It declares getEpisodes
 * so callers can set which show, season and order later loads use.
 */
package com.garrivia.podu.data.remote.shows

import androidx.paging.rxjava2.RxPagingSource

import com.garrivia.podu.data.models.Podcast

abstract class AbstractShowsPaginationService : RxPagingSource<Int, Podcast>() {
    abstract fun getEpisodes(showId: Int, seasonId: Int, orderDescending: Int)
}
