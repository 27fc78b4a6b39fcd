/*
 * Loads one podcast's details off the main thread and exposes them to the fragment as LiveData.
 * Each request's subscription is added to a CompositeDisposable, and observers receive the last
 * posted podcast.
 */
package com.garrivia.podu.feature.podcast_details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Podcast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class PodcastDetailsViewModel : ViewModel() {

    /**
     * Holds the load subscriptions; each getPodcastDetails call adds one.
     */
    private val disposables by lazy { CompositeDisposable() }

    private val _podcast =  MutableLiveData<Podcast>()
    val podcast : LiveData<Podcast> = _podcast
    /**
     * The result is posted to podcast on success only; a failed load is dropped and emits nothing.
     */
    fun getPodcastDetails(podcastId: Int) {
        // The request runs on the io scheduler, and the result comes back on the main thread; only
        // the podcast field of the response is kept.
        disposables.add(
            DataManager.getPodcastDetails(podcastId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {},
                    onSuccess = {_podcast.postValue(it.podcast)}
                )
        )
    }

}
