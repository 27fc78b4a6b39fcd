/*
 * Reads and writes per-screen sort and display settings in shared preferences and publishes them
 * through screenPrefs for the library screens to observe. Each public method first maps a page
 * name to a pair of preference keys, then posts a UserPageConfigPrefs built from stored or
 * supplied values. Both methods use the same defaults, 1 for sort and 18 for display, so a missing
 * setting and a cleared one read back alike.
 */
package com.garrivia.podu.feature.my_library

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.states.UserPageConfigPrefs
import com.garrivia.podu.utils.SingleLiveEvent

import io.reactivex.disposables.CompositeDisposable

class PageConfigsViewModel : ViewModel() {

    private val disposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Backed by SingleLiveEvent but exposed as plain LiveData, so observers only get the read-only
     * type.
     */
    private val _screenPrefs: MutableLiveData<UserPageConfigPrefs> = SingleLiveEvent()
    val screenPrefs: LiveData<UserPageConfigPrefs> = _screenPrefs

    fun getUserPageConfigs(page: String) {
        val pairKeys = getCorrectKeysPerScreen(page)

        _screenPrefs.postValue(
            UserPageConfigPrefs(
                SharedPref.getIntegerFromSharedPrefs(pairKeys.first)!!.takeIf { it != -1 } ?: 1,
                SharedPref.getIntegerFromSharedPrefs(pairKeys.second)!!.takeIf { it != -1 } ?: 18,
                true
            )
        )
    }

    fun updateUserPageConfigs(page: String, sortByType: Int?, displayType: Int?) {
        val pairKeys = getCorrectKeysPerScreen(page)

        // Null arguments are stored as the defaults, so a later getUserPageConfigs reads back
        // exactly what was posted here.
        SharedPref.saveIntegerToSharedPrefs(pairKeys.first, sortByType ?: 1)
        SharedPref.saveIntegerToSharedPrefs(pairKeys.second, displayType ?: 18)

        _screenPrefs.postValue(
            UserPageConfigPrefs(
                sortByType ?: 1,
                displayType ?: 18
            )
        )
    }

    /**
     * Any unrecognised page, such as an empty string, falls back to the download keys, so it
     * shares settings with the download screen.
     */
    private fun getCorrectKeysPerScreen(page: String) = when (page) {
        SCREEN_DOWNLOAD -> {
            Pair(SCREEN_DOWNLOAD_SORT_BY, SCREEN_DOWNLOAD_DISPLAY_TYPE)
        }
        SCREEN_FAVORITES -> {
            Pair(SCREEN_FAVORITES_SORT_BY, SCREEN_FAVORITES_DISPLAY_TYPE)
        }
        SCREEN_SUBS -> {
            Pair(SCREEN_SUBS_SORT_BY, SCREEN_SUBS_DISPLAY_TYPE)
        }
        else -> {
            Pair(SCREEN_DOWNLOAD_SORT_BY, SCREEN_DOWNLOAD_DISPLAY_TYPE)
        }
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    companion object {
        internal const val SCREEN_SUBS = "SUBS"
        internal const val SCREEN_FAVORITES = "FAVS"
        internal const val SCREEN_DOWNLOAD = "DOWNLOAD"

        const val SCREEN_SUBS_SORT_BY = "SUBS_SORT_BY"
        const val SCREEN_SUBS_DISPLAY_TYPE = "SUBS_DISPLAY_TYPE"

        const val SCREEN_FAVORITES_SORT_BY = "FAVS_SORT_BY"
        const val SCREEN_FAVORITES_DISPLAY_TYPE = "FAVS_DISPLAY_TYPE"

        const val SCREEN_DOWNLOAD_SORT_BY = "DOWNLOAD_SORT_BY"
        const val SCREEN_DOWNLOAD_DISPLAY_TYPE = "DOWNLOAD_DISPLAY_TYPE"

    }

}
