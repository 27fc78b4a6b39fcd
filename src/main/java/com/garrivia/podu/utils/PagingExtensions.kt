/*
 * Builds a load-state listener for a paging adapter that reports refresh and append states to a
 * PagingLoadCallback.
 */
package com.garrivia.podu.utils

import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView

fun <T : Any, VH : RecyclerView.ViewHolder> PagingDataAdapter<T, VH>.addLoadCallback(
    pagingLoadCallback: PagingLoadCallback
): (CombinedLoadStates) -> Unit {
    return {
        if (it.refresh is LoadState.Loading) {
            pagingLoadCallback.loading()
        } else if (it.append is LoadState.NotLoading) {

            pagingLoadCallback.success()
        }


        // Can follow success in the same call when the source refresh has finished, appends have
        // reached the end and the adapter holds no items.
        if (it.source.refresh is LoadState.NotLoading
            && it.append.endOfPaginationReached
            && itemCount < 1
        ) {

            pagingLoadCallback.empty()
        }
    }
}
