/*
 * Receives loading, success and empty signals from the paging listener in addLoadCallback.
 */
package com.garrivia.podu.utils

interface PagingLoadCallback {
    fun loading()
    fun success()
    fun empty()
}
