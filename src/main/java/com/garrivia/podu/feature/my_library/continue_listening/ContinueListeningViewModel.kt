/*
 * Loads the listened podcasts from DataManager on a background scheduler, exposes them as Resource
 * values, and removes single podcasts on request.
 */
package com.garrivia.podu.feature.my_library.continue_listening

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.states.Resource

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class ContinueListeningViewModel : ViewModel() {

    private val disposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    private val _listenedPodcasts = MutableLiveData<Resource<List<Podcast>>>()
    val listenedPodcasts: LiveData<Resource<List<Podcast>>> = _listenedPodcasts

    /**
     * Each emission posts a success; any error posts the app's default error message instead of
     * the cause. Each call adds another subscription to disposables, which onCleared releases.
     */
    fun loadListenedPodcasts() {
        DataManager.getListenedPodcasts()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                _listenedPodcasts.postValue(Resource.success(it))
            }, onError = {
                _listenedPodcasts.postValue(Resource.error(PoduApplication.app.getString(R.string.str_default_error_message)))
            }).apply {
                disposables.add(this)
            }
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    fun removeListenedPodcast(podcastId: Int) {
        // Runs on a plain thread that is not tracked by disposables, and the view model does not
        // post a new list afterwards.
        Thread {
            DataManager.removeListenedPodcast(podcastId)
        }.start()
    }
}
