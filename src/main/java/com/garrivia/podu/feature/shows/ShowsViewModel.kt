/*
 * Loads every show category for the shows screen and exposes the outcome through read-only
 * LiveData. A call to getAllShows first raises inProgress, then runs the request on the io
 * scheduler. On the main thread it either posts the categories or posts an error message, and it
 * lowers inProgress in both cases. Subscriptions are held in one CompositeDisposable that is
 * cleared when the ViewModel is cleared.
 */
package com.garrivia.podu.feature.shows

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.Category
import com.garrivia.podu.utils.SingleLiveEvent
import com.garrivia.podu.utils.getServerErrorMessage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class ShowsViewModel : ViewModel() {

    private val disposables by lazy {
        CompositeDisposable()
    }

    private val _categories = SingleLiveEvent<List<Category>>()
    val categories: LiveData<List<Category>> = _categories
    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error
    private val _success = MutableLiveData<Int>()
    val success: LiveData<Int> = _success
    private val _inProgress = MutableLiveData<Boolean>()
    val inProgress: LiveData<Boolean> = _inProgress

    /**
     * Can be called again to refresh, and each call adds its own subscription to disposables.
     */
    fun getAllShows() {
        _inProgress.postValue(true)
        val single = DataManager.getAllShows()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        // Any failure of the Single posts a generic string resource. A response whose error field
        // is non-zero is turned into a message by getServerErrorMessage.
        disposables.add(single.subscribeBy(
                onError = {
                    _inProgress.postValue(false)
                    _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                },
                onSuccess = {
                    _inProgress.postValue(false)
                    // 0 means the server reported no error
                    if (it.error == 0) {
                        _categories.postValue(it.categories)
                    } else {
                        _error.postValue(it.error.getServerErrorMessage())
                    }
                }
        ))
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing disposes every pending request, so no result is posted after the ViewModel is
        // gone.
        disposables.clear()
    }
}
