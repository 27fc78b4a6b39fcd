/*
 * Exposes the plus-subscription operations to the UI: loading the user's plus status, operator
 * subscription with an SMS code, resending that code, recording a Google purchase and cancelling.
 * Each operation runs a DataManager request on the io scheduler, handles the result on the main
 * thread and reports it through its own event LiveData as a Resource, usually loading first, then
 * success(true) or an error message. A response counts as successful only when its error field is
 * 0; other values become text through getServerErrorMessage, and thrown failures get the default
 * error string. The plus status itself goes to PlusUserUtils.userPlusStatus rather than to a field
 * of this class.
 */
package com.garrivia.podu.feature.plus

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.PurchaseRecordRequest
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.utils.LangUtils
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.utils.SingleLiveEvent
import com.garrivia.podu.utils.getServerErrorMessage

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

class PlusViewModel : ViewModel() {

    /**
     * Created on first access, and every request below is added here so that onCleared can dispose
     * of it.
     */
    private val disposables by lazy {
        CompositeDisposable()
    }

    /**
     * Each private event is posted only from inside this class and is exposed to observers as
     * read-only LiveData; this one carries the result of requesting the confirmation SMS.
     */
    private val _confirmationSMSLiveData = SingleLiveEvent<Resource<Boolean>>()
    val confirmationSMSLiveData: LiveData<Resource<Boolean>> = _confirmationSMSLiveData

    private val _subscribeLiveData = SingleLiveEvent<Resource<Boolean>>()
    val subscribeLiveData: LiveData<Resource<Boolean>> = _subscribeLiveData

    private val _unsubscribeLiveData = SingleLiveEvent<Resource<Boolean>>()
    val unsubscribeLiveData: LiveData<Resource<Boolean>> = _unsubscribeLiveData

    private val _recordPurchaseLiveData = SingleLiveEvent<Resource<Boolean>>()
    val recordPurchaseLiveData: LiveData<Resource<Boolean>> = _recordPurchaseLiveData

    private val _resendCodeLiveData = SingleLiveEvent<Resource<Boolean>>()
    val resendCodeLiveData: LiveData<Resource<Boolean>> = _resendCodeLiveData


    /**
     * Fetches the plus status and writes it to both DataManager and PlusUserUtils.userPlusStatus.
     * On IOException, UnknownHostException, TimeoutException or ConnectException it posts the
     * cached profile's subscription details instead, or null if that read fails. Any other failure
     * posts null and leaves DataManager unchanged.
     */
    fun getCurrentUserPlusStatus() {
        disposables.add(DataManager.getCurrentUserPlusStatus().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess = {
                if(it.error == 0) {
                    // Inside apply, it still names the response rather than the details object, so
                    // the response-level billingDate is copied into the details, with null stored
                    // as an empty string.
                    DataManager.updateUserSubscriptionDetails(it.subscriptionDetails?.apply{
                        this.billingDate = it.billingDate ?: ""
                    })
                    // postValue hands the value to the main thread, so observers receive it after
                    // this callback returns.
                    PlusUserUtils.userPlusStatus.postValue(it?.subscriptionDetails?.apply{
                        this.billingDate = it.billingDate ?: ""
                    })
                } else {
                    // A non-zero error code clears both the stored details and the observed
                    // status.
                    DataManager.updateUserSubscriptionDetails(null)
                    PlusUserUtils.userPlusStatus.postValue(null)
                }
            }, onError = {
                if(it is IOException || it is UnknownHostException || it is TimeoutException || it is ConnectException){ // check connection error
                    // get data from local
                    disposables.add(DataManager.getCachedUserProfile().subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onError = {
                            PlusUserUtils.userPlusStatus.postValue(null)
                        }, onNext = {
                            PlusUserUtils.userPlusStatus.postValue(it.subscriptionDetails)
                        }))
                }else{
                    // remove plus details from user
                    PlusUserUtils.userPlusStatus.postValue(null)
                }
            }))
    }


    /**
     * clear() disposes of all pending requests, so none of them posts a result after the ViewModel
     * is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    /**
     * Sends the operator code as a string together with the current language. A blank language
     * string is replaced by LanguageType.English.lang.
     */
    fun subscribeWithMobileOperator(phoneOperatorCode : Int){
        _confirmationSMSLiveData.postValue(Resource.loading())
        disposables.add(
            DataManager.subscribeWithOperator(phoneOperatorCode.toString(),
                LangUtils.getCurrentLang().lang.let { it.ifBlank { LangUtils.LanguageType.English.lang } }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess = {
                    if(it.error == 0) _confirmationSMSLiveData.postValue(Resource.success(true))
                    else _confirmationSMSLiveData.postValue(Resource.error(it.error.getServerErrorMessage()))
                }, onError = {
                    _confirmationSMSLiveData.postValue(Resource.error(PoduApplication.app.getString(R.string.str_default_error_message)))
                })
        )
    }

    /**
     * Verifies the SMS code with the operator and reports on subscribeLiveData, using the same
     * blank-language fallback as the SMS request.
     */
    fun confirmSubscriptionWithOperator(code : String, phoneOperatorCode : Int){
        _subscribeLiveData.postValue(Resource.loading())
        // An operator code of 0 never reaches the server: the loading state is followed at once by
        // the default error.
        if(phoneOperatorCode!=0) {
            disposables.add(
                DataManager.verifySubscriptionWithOperator(
                    phoneOperatorCode.toString(),
                    code, LangUtils.getCurrentLang().lang.let { it.ifBlank { LangUtils.LanguageType.English.lang } }
                ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess = {
                        if (it.error == 0) _subscribeLiveData.postValue(Resource.success(true))
                        else _subscribeLiveData.postValue(Resource.error(it.error.getServerErrorMessage()))
                    }, onError = {
                        _subscribeLiveData.postValue(
                            Resource.error(
                                PoduApplication.app.getString(
                                    R.string.str_default_error_message
                                )
                            )
                        )
                    })
            )
        }else{
            _subscribeLiveData.postValue(Resource.error(PoduApplication.app.getString(R.string.str_default_error_message)))
        }
    }

    /**
     * Posts no loading state, and posts nothing on a non-zero error code or a thrown failure, so
     * recordPurchaseLiveData only emits success(true).
     */
    fun saveGooglePurchaseToServer(purchaseRecordRequest: PurchaseRecordRequest) {
        disposables.add(
            DataManager.saveGoogleSubscription(purchaseRecordRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess = {
                    if (it.error == 0) _recordPurchaseLiveData.postValue(Resource.success(true))
                }, onError = {})
        )
    }

    /**
     * Passes subscriptionType unchanged to DataManager, and the outcome arrives on
     * unsubscribeLiveData.
     */
    fun cancelUserPlusSubscription(subscriptionType : String){
        _unsubscribeLiveData.postValue(Resource.loading())
        disposables.add(
            DataManager.cancelSubscriptionWithAnotherMethod(subscriptionType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess = {
                    if (it.error == 0) _unsubscribeLiveData.postValue(Resource.success(true))
                    else _unsubscribeLiveData.postValue(Resource.error(it.error.getServerErrorMessage()))
                }, onError = {
                    _unsubscribeLiveData.postValue(Resource.error(PoduApplication.app.getString(R.string.str_default_error_message)))
                })
        )
    }

    /**
     * Asks the server to resend the PIN code with no parameters, reporting loading and then
     * success or error on resendCodeLiveData.
     */
    fun resendCodeToUser(){
        _resendCodeLiveData.postValue(Resource.loading())
        disposables.add(
            DataManager.resendPinCode()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess = {
                    if (it.error == 0) _resendCodeLiveData.postValue(Resource.success(true))
                    else _resendCodeLiveData.postValue(Resource.error(it.error.getServerErrorMessage()))
                }, onError = {
                    _resendCodeLiveData.postValue(Resource.error(PoduApplication.app.getString(R.string.str_default_error_message)))
                })
        )
    }
}
