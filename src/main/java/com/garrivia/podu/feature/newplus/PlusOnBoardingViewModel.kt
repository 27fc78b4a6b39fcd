/*
 * Fetches a show's free episode on an IO thread and publishes its podcast on the main thread
 * through LiveData for the onboarding screen to observe. Each getFreeEpisode call adds its
 * subscription to one shared CompositeDisposable. onCleared disposes everything in it, so pending
 * requests deliver nothing once the ViewModel is discarded.
 */
package com.garrivia.podu.feature.newplus

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Podcast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * Handles all business logic of getting free episode from server
 */
class PlusOnBoardingViewModel : ViewModel() {

    val disposables = CompositeDisposable()

    /**
     * Only this class writes the value; observers get the read-only podcast view below.
     */
    private val _podcast = MutableLiveData<Podcast>()
    val podcast: LiveData<Podcast> = _podcast

    /**
     * Fetches a free episode for specified show
     */
    fun getFreeEpisode(showId: Int) {
        disposables.add(
            DataManager.getShowFreeEpisode(showId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {},
                    onSuccess = {
                        _podcast.postValue(it.podcast)
                    })
        )
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }
}
