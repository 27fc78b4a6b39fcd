/*
 * Runs the promo code verify and subscribe requests through DataManager and publishes each outcome
 * as a Resource for the fragment to observe. Each request runs on the IO scheduler with its
 * onSuccess and onError callbacks on the main thread. Its subscription is added to a shared
 * CompositeDisposable that onCleared empties. Every failure becomes the same generic error string
 * from application resources, so observers cannot tell one cause from another. Only the verify
 * path posts a loading state before its request starts.
 */
package com.garrivia.podu.feature.plus.promo

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.feature.plus.promo.model.PromoResponse
import com.garrivia.podu.feature.plus.promo.model.SubscribePromoResponse
import com.garrivia.podu.feature.plus.promo.model.VerifyPromoResponse
import com.garrivia.podu.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class PromoViewModel : ViewModel() {
    /**
     * Holds every request subscription so onCleared can dispose them together; lazy, so it is
     * built on the first request or in onCleared.
     */
    private val disposables: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * Writable only here; the fragment sees it through the read-only LiveData below.
     */
    private val _verifyLiveData = SingleLiveEvent<Resource<PromoResponse>>()
    val verifyLiveData: LiveData<Resource<PromoResponse>> = _verifyLiveData

    private val _subscribeLiveData = SingleLiveEvent<Resource<String>>()
    val subscribeLiveData: LiveData<Resource<String>> = _subscribeLiveData

    fun verifyPromoCode(promoCode: String) {
        // Set with value, not postValue, so the loading state is delivered at once and before any
        // posted result; this needs a main-thread caller, which the fragment's click listener is.
        _verifyLiveData.value = Resource.loading()
        disposables.add(DataManager.verifyPromoCode(promoCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    _verifyLiveData.postValue(
                        Resource.error(
                            PoduApplication.app.getString(
                                R.string.str_default_error_message
                            )
                        )
                    )
                },
                onSuccess = { t: VerifyPromoResponse ->
                    // Only responses carrying at least one message are published; one without
                    // any ends in the same generic error.
                    t.messages.firstOrNull()?.run {
                        // The run block returns the Unit from postValue, which is never null, so
                        // the elvis branch runs only when firstOrNull() finds no message. For
                        // messages ["OK"], PromoResponse gets "OK" as its second argument.
                        _verifyLiveData.postValue(
                            Resource.success(
                                PromoResponse(
                                    t.check,
                                    this,
                                    t.numberOfDays
                                )
                            )
                        )
                    } ?: _verifyLiveData.postValue(
                        Resource.error(
                            PoduApplication.app.getString(
                                R.string.str_default_error_message
                            )
                        )
                    )
                }
            )
        )
    }

    fun subscribePromoCode(
        promoCode: String
    ) {
        // Unlike verify, nothing is posted before the request starts; success carries
        // response.messages.message as a single value rather than the first of a list.
        disposables.add(
            DataManager.subscribePromoCode(promoCode).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        _subscribeLiveData.postValue(
                            Resource.error(
                                PoduApplication.app.getString(
                                    R.string.str_default_error_message
                                )
                            )
                        )
                    },
                    onSuccess = { response: SubscribePromoResponse ->
                        _subscribeLiveData.postValue(
                            Resource.success(
                                response.messages.message
                            )
                        )
                    }
                )
        )
    }

    /**
     * Called when the fragment that owns this ViewModel goes away for good, not on configuration
     * changes.
     */
    override fun onCleared() {
        super.onCleared()
        // Disposes requests still running so their results don't reach a cleared ViewModel.
        disposables.clear()
    }
}
