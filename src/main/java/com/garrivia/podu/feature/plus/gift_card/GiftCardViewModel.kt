/*
 * Runs the gift card activation request and reports its progress as Resource states. activateCard
 * publishes LOADING at once. It then subscribes to DataManager.activateGiftCard on the io
 * scheduler and handles the result on the main thread: a response whose error code is 0 becomes
 * SUCCESS, any other code becomes ERROR with a server message, and a stream failure becomes ERROR
 * with the default message. Each subscription is added to disposables.
 */
package com.garrivia.podu.feature.plus.gift_card

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.utils.SingleLiveEvent
import com.garrivia.podu.utils.getServerErrorMessage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class GiftCardViewModel : ViewModel() {
    private val disposables: CompositeDisposable by lazy { CompositeDisposable() }

    private val _activateCardLiveData: SingleLiveEvent<Resource<Boolean>> = SingleLiveEvent()
    /**
     * Exposed as read-only LiveData so that only this class can publish states.
     */
    val activateCardLiveData: LiveData<Resource<Boolean>> = _activateCardLiveData

    fun activateCard(card: String, pin: String) {
        // setValue must run on the main thread; the fragment calls this from a click listener,
        // which satisfies that.
        _activateCardLiveData.value = Resource.loading()
        DataManager.activateGiftCard(card, pin)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {
                _activateCardLiveData.postValue(
                    Resource.error(
                        PoduApplication.app.getString(
                            R.string.str_default_error_message
                        )
                    )
                )
            }, onSuccess = {
                if (it.error == 0) {
                    _activateCardLiveData.postValue(Resource.success(true))
                } else {
                    _activateCardLiveData.postValue(Resource.error(it.error.getServerErrorMessage()))
                }
            })
            .addTo(disposables)
    }
}
