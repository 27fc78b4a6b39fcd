/*
 * Loads the podcasts of the custom queue and exposes them to the UI as read-only LiveData. A call
 * to getCustomQueuePodcasts subscribes to the DataManager stream on the io scheduler and moves
 * each emission to the main thread. It then writes that emission into the private mutable holder.
 * All subscriptions share one container, which is cleared when the ViewModel is cleared.
 */
package com.garrivia.podu.views.bottom_sheets.queue_sheet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Podcast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class CustomQueueViewModel : ViewModel() {

    private val disposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    private val _customQueuePodcasts : MutableLiveData<List<Podcast>> = MutableLiveData()
    val customQueuePodcasts : LiveData<List<Podcast>> = _customQueuePodcasts


    /**
     * Each call adds a further subscription, and earlier ones stay live until onCleared.
     */
    fun getCustomQueuePodcasts() {
        val observable = DataManager.getCustomQueuePodcasts()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        disposables.add(observable.subscribeBy(
            onNext = {_customQueuePodcasts.postValue(it) },
            onError = {}
        ))
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

}
