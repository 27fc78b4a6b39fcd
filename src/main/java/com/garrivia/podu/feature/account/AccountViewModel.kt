/*
 * Backs the account screen. Each public method starts an Rx request on the io scheduler, handles
 * the result on the main thread and posts it into LiveData that the UI observes. getUserProfile
 * fills userProfile from the cache. updateProfileField later edits that same object and writes it
 * back, so local edits other than the password only take effect once the cached profile has
 * loaded. getUserProfileNetwork also stores the fetched profile in the cache. All subscriptions
 * share one CompositeDisposable, which onCleared clears.
 */
package com.garrivia.podu.feature.account

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.local.db.entities.UserProfileEntity
import com.garrivia.podu.data.models.Avatar
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.utils.SingleLiveEvent
import com.garrivia.podu.utils.getBooleanValue
import com.garrivia.podu.utils.getServerErrorMessage

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class AccountViewModel : ViewModel() {

    /**
     * Created on first use and shared by every request, so clearing it in onCleared stops all
     * outstanding work at once.
     */
    private val disposables: CompositeDisposable by lazy { CompositeDisposable() }

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> get() = _error

    private val _success = MutableLiveData<Int>()
    val success: LiveData<Int> get() = _success

    private val _inProgress = MutableLiveData<Boolean>()
    val inProgress: LiveData<Boolean> get() = _inProgress

    private val _updateProgress = MutableLiveData<Boolean>()
    val updateProgress: LiveData<Boolean> get() = _updateProgress

    private val _userType = MutableLiveData<String>()
    val userType: LiveData<String> get() = _userType

    private val _userProfile = MutableLiveData<UserProfileEntity>()
    val userProfile: LiveData<UserProfileEntity> get() = _userProfile

    private val _userProfileNetwork = MutableLiveData<Resource<UserProfileEntity>>()
    val userProfileNetwork: LiveData<Resource<UserProfileEntity>> get() = _userProfileNetwork

    private val _userAvatars = MutableLiveData<List<Avatar>>()
    val userAvatars: LiveData<List<Avatar>> get() = _userAvatars

    /**
     * Receives loading, then success or error, for each checkIfMailIsActivated call.
     */
    private val _emailActivatedLiveData: MutableLiveData<Resource<Boolean>> = SingleLiveEvent()
    val emailActivatedLiveData: LiveData<Resource<Boolean>> = _emailActivatedLiveData


    /**
     * Only checks whether a token is stored: null or empty means a free user, and any other value
     * counts as logged in without asking the server.
     */
    fun checkUserType() {
        _userType.postValue(if (DataManager.getUserToken().isNullOrEmpty()) {
            "FREE_USER"
        } else {
            "LOGGED_USER"
        })
    }

    fun getUserProfile() {
        _inProgress.postValue(true)
        // The cache source emits through onNext, so each emission posts a new profile and sets
        // inProgress back to false.
        disposables.add(DataManager.getCachedUserProfile()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    _inProgress.postValue(false)
                    _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                },
                onNext = { entity: UserProfileEntity ->
                    _inProgress.postValue(false)
                    _userProfile.postValue(entity)
                }))
    }

    /**
     * Posts no loading state, so observers see only success or error. On success the returned
     * profile is also written to the cache.
     */
    fun getUserProfileNetwork() {
        disposables.add(DataManager.getUserProfile()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    _userProfileNetwork.postValue(Resource.error())
                },
                onSuccess = {
                    _userProfileNetwork.postValue(Resource.success(it.profile))
                    updateUserCachedProfile(it.profile)
                }
            ))
    }

    fun getAvailableUserAvatars() {
        _inProgress.postValue(true)
        disposables.add(DataManager.getUserAvailableAvatars()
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
                        // A response code of 0 means success. Any other code is turned into text
                        // by getServerErrorMessage, while transport failures get the generic
                        // default message.
                        _userAvatars.postValue(it.avatars)
                    } else {
                        _error.postValue(it.error.getServerErrorMessage())
                    }
                }
            ))
    }

    /**
     * The server is updated for any field name, but the cached copy changes only for the names
     * matched in updateCachedProfile. The avatar argument is used only when field is "avatar".
     */
    fun updateProfileField(field: String, newValue: String, avatar: Avatar?=null) {
        _updateProgress.postValue(true)
        disposables.add(DataManager.updateProfileField(field, newValue)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    _updateProgress.postValue(false)
                    _error.postValue(it.localizedMessage)
                },
                onSuccess = {
                    _updateProgress.postValue(false)
                    if (it.error == 0) {
                        // The cache is edited only after the server reports code 0, so a rejected
                        // update leaves local data unchanged.
                        updateCachedProfile(field, newValue, avatar)
                        _success.postValue(R.string.str_updated_success)
                    } else {
                        _error.postValue(it.error.getServerErrorMessage())
                    }
                }))
    }

    private fun updateCachedProfile(field: String, newValue: String, newAvatar: Avatar?) {
        // The object held by userProfile is changed in place and never posted again, so observers
        // of userProfile are not notified. If the cache has not delivered yet this is null, and
        // only the password branch still has an effect.
        val currentProfile = _userProfile.value
        when (field) {
            "email" -> {
                currentProfile?.email = newValue
            }
            "phone" -> {
                currentProfile?.phoneNumber = newValue
            }
            "password" -> {
                // The password is not part of the profile. It is saved through DataManager even
                // when no profile is loaded.
                DataManager.saveUserPassword(newValue)
            }
            "avatar" -> {
                currentProfile?.avatar = newAvatar
            }
            "notifications_general" -> {
                // If flags or notificationsFlags is null, the safe calls skip the assignment and
                // the flag stays unchanged.
                currentProfile?.flags?.notificationsFlags?.isGeneral = newValue.getBooleanValue()
            }
            "notifications_subscribed" -> {
                currentProfile?.flags?.notificationsFlags?.isSubscribed = newValue.getBooleanValue()
            }

        }
        currentProfile?.let {
            // Writes the edited profile back to the cache. Both the result and any error are
            // ignored.
            disposables.add(DataManager.insertUserProfile(it)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {},
                    onSuccess = {}
                )
            )
        }
    }

    private fun updateUserCachedProfile(userProfileEntity: UserProfileEntity) {
        // This is the same fire-and-forget cache write used after a network fetch, and a failure
        // here leaves the old cached profile in place.
        disposables.add(DataManager.insertUserProfile(userProfileEntity)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { },
                onSuccess = { }
            )
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes pending requests so their callbacks do not post into LiveData after the
        // ViewModel is gone.
        disposables.clear()
    }

    fun checkIfMailIsActivated() {
        // Loading is posted before the request starts, so the observer can show progress until the
        // request finishes.
        _emailActivatedLiveData.postValue(Resource.loading())
        disposables.add(DataManager.checkIfUserEmailIsActivated()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {
                _emailActivatedLiveData.postValue(Resource.error(it.localizedMessage ?: ""))
            }, onSuccess = {
                when (it.error) {
                    // A code of 0 is the only case reported as activated.
                    0 -> {
                        _emailActivatedLiveData.postValue(Resource.success(true))
                    }
                    // 110: the e-mail address has not been activated yet
                    110 -> {
                        // Unlike the other branches, this one posts the fixed string "NOT_ACTIVE"
                        // instead of a server message, so the observer can tell this case apart
                        // from other errors.
                        _emailActivatedLiveData.postValue(Resource.error("NOT_ACTIVE",false))
                    }
                    else -> {
                        _emailActivatedLiveData.postValue(Resource.error(it.error.getServerErrorMessage(),false))
                    }
                }
            })
        )
    }


}
