/*
 * Loads the home screen data through DataManager on an IO thread and hands the results to the UI
 * as LiveData. When a user is logged in, the favorites-and-subscriptions list is fetched first and
 * stored in PoduApplication and through DataManager, and only then is the home request started. If
 * that first request fails, the home request is not made. Without a login, the home request runs
 * straight away. Failures become a message on error, either a default string or one derived from
 * the response's error code. Every subscription goes into one CompositeDisposable that is cleared
 * with the ViewModel.
 */
package com.garrivia.podu.feature.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.AppConfigInfoResponse
import com.garrivia.podu.data.models.HomeResponse
import com.garrivia.podu.utils.SingleLiveEvent
import com.garrivia.podu.utils.getServerErrorMessage

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class HomeViewModel : ViewModel() {
    /**
     * Created on first use, which is the first request added to it.
     */
    private val disposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    private val _success = MutableLiveData<Int>()
    val success: LiveData<Int> = _success

    private val _inProgress = MutableLiveData<Boolean>()
    val inProgress: LiveData<Boolean> = _inProgress

    private val _homeResponse = SingleLiveEvent<HomeResponse>()
    val homeResponse: LiveData<HomeResponse> = _homeResponse

    private val _appConfig = SingleLiveEvent<AppConfigInfoResponse>()
    val appConfig: LiveData<AppConfigInfoResponse> = _appConfig


    /**
     * Entry point for loading home content; the login check picks between the two-step chain and a
     * direct home fetch.
     */
    fun getAllFavAndSubs() {
        if (SharedPref.hasUserLoggedIn()) {
            disposables.add(
                DataManager.getAllFavoritesAndSubscribedIds()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {
                            _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                        },
                        onSuccess = {
                            if (it.error == 0) {
                                // An error code of 0 counts as success; only then is the list
                                // cached in memory and saved, and the home request started.
                                PoduApplication.listOfFavsAndSubs = it
                                DataManager.saveFavsAndSubsList(it)
                                fetchHomeResponse()
                            } else
                                _error.postValue(it.error.getServerErrorMessage())
                        }
                    )
            )
        } else {
            // With no logged-in user there is nothing to sync, so the home request runs alone.
            fetchHomeResponse()
        }
    }

    private fun fetchHomeResponse() {
        // The progress flag covers only the home request and is reset to false in both the error
        // and the success callback.
        _inProgress.postValue(true)
        disposables.add(
            DataManager.getHomeInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        _inProgress.postValue(false)
                        _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                    },
                    onSuccess = {
                        _inProgress.postValue(false)
                        if (it.error == 0) {
                            _homeResponse.postValue(it)
                        } else
                            _error.postValue(it.error.getServerErrorMessage())
                    }
                )
        )
    }

    /**
     * Runs apart from the home chain; because errors are dropped, appConfig only ever receives
     * successful responses.
     */
    fun fetchAppConfig() {
        disposables.add(
            DataManager.getAppConfigs()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        // config loading errors are ignored
                    },
                    onSuccess = {
                        _appConfig.postValue(it)
                    }
                )
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing the pending requests stops their callbacks from posting to LiveData after the
        // ViewModel is gone.
        disposables.clear()
    }
}
