/*
 * Runs the sign-in flows (email login and sign-up, Facebook login and sign-up, session
 * invalidation, password reset and push-token upload) through DataManager on the io scheduler and
 * hands the results to the main thread. Each flow reports through LiveData: error carries display
 * text, success carries a Constants code, registerFaceUser asks for Facebook sign-up, and
 * invalidateUserToken signals too many sessions. A response with error 0 first stores the session
 * through DataManager. It then calls updateCachedProfile, and the navigate code is posted only
 * after that local insert succeeds. Every subscription goes into one shared CompositeDisposable.
 */
package com.garrivia.podu.feature.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.local.db.entities.UserProfileEntity
import com.garrivia.podu.data.models.AuthResponse
import com.garrivia.podu.data.models.BaseResponse
import com.garrivia.podu.data.models.FacebookUser
import com.garrivia.podu.data.models.InvalidateUserInfo
import com.garrivia.podu.utils.Constants
import com.garrivia.podu.utils.getServerErrorMessage
import com.garrivia.podu.utils.log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

class AuthViewModel : ViewModel() {
    /**
     * Holds every subscription that this view model starts, including the nested profile insert
     * started from inside a success callback.
     */
    private val disposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Always holds text ready to show, taken from a string resource or from the server's error
     * code through getServerErrorMessage.
     */
    private val _error: MutableLiveData<String> = MutableLiveData()
    val error: LiveData<String> = _error

    /**
     * Carries one of two codes: SUCCESS_FORGET_PASS_CODE from forgetPassUser, or
     * SUCCESS_NAVIGATE_TO_NEXT once a profile insert completes.
     */
    private val _success: MutableLiveData<Int> = MutableLiveData()
    val success: LiveData<Int> = _success


    /**
     * Set true when a request starts and false in both its error and success branches.
     * updateUserFCMToken never changes it, and the profile insert runs after it has already gone
     * false.
     */
    private val _inProgress: MutableLiveData<Boolean> = MutableLiveData()
    val inProgress: LiveData<Boolean> = _inProgress

    /**
     * Receives the FacebookUser passed to loginFBUser when the server answers 401, so an observer
     * can move on to signUpFBUser with that data.
     */
    private val _registerFaceUser: MutableLiveData<FacebookUser> = MutableLiveData()
    val registerFaceUser: LiveData<FacebookUser> = _registerFaceUser

    /**
     * Carries what a retry needs after ERROR_TOO_MANY_SESSIONS. The slot order differs by flow:
     * email login fills (false, "", password, email), while Facebook login fills (true, fbToken,
     * userId, email).
     */
    private val _invalidateUserToken: MutableLiveData<InvalidateUserInfo> = MutableLiveData()
    val invalidateUserToken: LiveData<InvalidateUserInfo> = _invalidateUserToken

    /**
     * Sends the typed credentials and maps a 401 failure to the not-found message. Any other
     * failure gets the default message, and a response with error 0 stores the session and caches
     * the profile.
     */
    fun loginUser(email: String, password: String): Unit {
        _inProgress.postValue(true)
        disposables.add(
            DataManager.loginUser(email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        _inProgress.postValue(false)
                        if (it is HttpException && it.code() == 401) {
                            // Only status 401 gets this message; a timeout or a 500 falls through
                            // to the default text.
                            _error.postValue(PoduApplication.app.getString(R.string.error_email_pass_not_found))
                        } else {
                            _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                        }
                    },
                    onSuccess = { response: AuthResponse ->
                        _inProgress.postValue(false)
                        if (response.error == 0) {
                            // The token and id come from the response, while the email and
                            // password are the values the user typed, saved so they can be reused
                            // later.
                            DataManager.saveUserToken(response.token)
                            DataManager.saveUserId(response.profile.id)
                            DataManager.saveUserEmail(email)
                            DataManager.saveUserPassword(password)
                            updateCachedProfile(response.profile)
                        } else {
                            // This code is not shown as an error. The credentials go back out so
                            // the UI can call invalidateToken with the same email and password.
                            if (response.error == Constants.ERROR_TOO_MANY_SESSIONS) {
                                _invalidateUserToken.postValue(
                                    InvalidateUserInfo(
                                        false,
                                        "",
                                        password,
                                        email
                                    )
                                )
                            } else {
                                // Every other nonzero code becomes a server-specific message, and
                                // nothing is saved.
                                _error.postValue(response.error.getServerErrorMessage())
                            }
                        }
                    }
                )
        )
    }

    /**
     * Handles results like loginUser but has no too-many-sessions branch. DataManager.signUpUser
     * takes username first, so the call below reorders the arguments.
     */
    fun signUpUser(
        email: String,
        password: String,
        username: String,
        phone: String,
        dob: String,
        gender: String,
        deviceType: String,

        deviceVersion: String
    ): Unit {
        // Nothing is stored until the server returns error 0, so a failed sign-up leaves any
        // earlier saved session untouched.
        _inProgress.postValue(true)
        disposables.add(
            DataManager.signUpUser(
                username,
                email,
                password,
                phone,
                dob,
                gender,
                deviceType,
                deviceVersion
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        _inProgress.postValue(false)
                        it.printStackTrace()
                        if (it is HttpException && it.code() == 401) {
                            _error.postValue(PoduApplication.app.getString(R.string.error_email_pass_not_found))
                        } else {
                            _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                        }
                    },
                    onSuccess = { response: AuthResponse ->
                        _inProgress.postValue(false)
                        if (response.error == 0) {
                            DataManager.saveUserToken(response.token)
                            DataManager.saveUserId(response.profile.id)
                            DataManager.saveUserEmail(email)
                            DataManager.saveUserPassword(password)
                            updateCachedProfile(response.profile)
                        } else {
                            _error.postValue(response.error.getServerErrorMessage())
                        }
                    }
                )
        )
    }

    /**
     * Logs in with a Facebook identity and, on success, stores the Facebook id and token along
     * with the server session. The FacebookUser argument is used only when the login fails with
     * 401.
     */
    fun loginFBUser(
        email: String,
        userId: String,
        fbToken: String,
        fbUser: FacebookUser
    ): Unit {
        _inProgress.postValue(true)
        disposables.add(
            DataManager.loginFBUser(email, userId, fbToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        _inProgress.postValue(false)
                        // An unknown Facebook account has to be registered first
                        if (it is HttpException && it.code() == 401) {
                            _registerFaceUser.postValue(fbUser)
                        } else {
                            // Failures other than 401, including network errors, show the generic
                            // message and do not lead to registration.
                            _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                        }
                    },
                    onSuccess = { response: AuthResponse ->
                        _inProgress.postValue(false)
                        if (response.error == 0) {
                            DataManager.saveUserToken(response.token)
                            DataManager.saveUserId(response.profile.id)
                            DataManager.saveUserFacebookId(userId)
                            DataManager.saveUserFacebookToken(fbToken)
                            DataManager.saveUserEmail(email)
                            // Overwrites any stored password with an empty string, because this
                            // session has no password of its own.
                            DataManager.saveUserPassword("")
                            updateCachedProfile(response.profile)
                        } else {
                            // Unlike the email flow, the retry info marks itself as Facebook and
                            // puts fbToken and userId where the email flow puts "" and the
                            // password.
                            if (response.error == Constants.ERROR_TOO_MANY_SESSIONS) {
                                _invalidateUserToken.postValue(
                                    InvalidateUserInfo(
                                        true,
                                        fbToken,
                                        userId,
                                        email
                                    )
                                )
                            } else {
                                _error.postValue(response.error.getServerErrorMessage())
                            }
                        }
                    }
                )
        )
    }

    /**
     * Registers an account linked to Facebook and stores both the Facebook credentials and the
     * chosen password. Every failure, whatever its HTTP status, maps to the default message.
     */
    fun signUpFBUser(
        email: String,
        password: String,
        username: String,
        phone: String,
        dob: String,
        gender: String,
        deviceType: String,
        deviceVersion: String,
        userId: String,
        fbToken: String
    ): Unit {
        // The call below again passes username before email, matching DataManager's parameter
        // order.
        _inProgress.postValue(true)
        disposables.add(
            DataManager.signUpFBUser(
                username,
                email,
                password,
                phone,
                dob,
                gender,
                deviceType,
                deviceVersion,
                userId,
                fbToken
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        _inProgress.postValue(false)
                        _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                    },
                    onSuccess = { response: AuthResponse ->
                        _inProgress.postValue(false)
                        if (response.error == 0) {
                            DataManager.saveUserToken(response.token)
                            DataManager.saveUserId(response.profile.id)
                            DataManager.saveUserFacebookId(userId)
                            DataManager.saveUserFacebookToken(fbToken)
                            DataManager.saveUserEmail(email)
                            DataManager.saveUserPassword(password)
                            updateCachedProfile(response.profile)
                        } else {
                            _error.postValue(response.error.getServerErrorMessage())
                        }
                    }
                )
        )
    }

    /**
     * Asks the server to drop existing sessions for these credentials. A response with error 0 is
     * then treated like a fresh login: the session is saved and the profile cached, which ends in
     * SUCCESS_NAVIGATE_TO_NEXT.
     */
    fun invalidateToken(email: String, password: String) {
        _inProgress.postValue(true)
        disposables.add(
            DataManager.invalidateUserTokens(email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        _inProgress.postValue(false)
                        if (it is HttpException && it.code() == 401) {
                            // A 401 here means the credentials sent for invalidation were
                            // rejected.
                            _error.postValue(PoduApplication.app.getString(R.string.error_email_pass_not_found))
                        } else {
                            _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                        }
                    },
                    onSuccess = { response: AuthResponse ->
                        _inProgress.postValue(false)
                        if (response.error == 0) {
                            DataManager.saveUserToken(response.token)
                            DataManager.saveUserId(response.profile.id)
                            DataManager.saveUserEmail(email)
                            DataManager.saveUserPassword(password)
                            updateCachedProfile(response.profile)
                        } else {
                            _error.postValue(response.error.getServerErrorMessage())
                        }
                    }
                )
        )
    }

    /**
     * Requests a password reset and saves no session data. Success is reported only through the
     * code below, never through updateCachedProfile.
     */
    fun forgetPassUser(email: String) {
        _inProgress.postValue(true)
        disposables.add(
            DataManager.forgetPass(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        _inProgress.postValue(false)
                        if (it is HttpException && it.code() == 401) {
                            _error.postValue(PoduApplication.app.getString(R.string.error_email_pass_not_found))
                        } else {
                            _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                        }
                    },
                    onSuccess = { response: BaseResponse ->
                        _inProgress.postValue(false)
                        if (response.error == 0) {
                            // Success code for a sent password reset request
                            _success.postValue(Constants.SUCCESS_FORGET_PASS_CODE)
                        } else {
                            _error.postValue(response.error.getServerErrorMessage())
                        }
                    }
                )
        )
    }

    /**
     * Uploads a push token, with isHuawei passed through to DataManager. It does not touch
     * inProgress, so it can run silently alongside other requests.
     */
    fun updateUserFCMToken(newToken: String, isHuawei: Boolean = false) {
        // The token is written to "FCM_KEY" only after the server accepts it, so a failed upload
        // keeps the earlier stored value and posts the default error text.
        disposables.add(
            DataManager.updateUserToken(newToken, isHuawei)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        _error.postValue(PoduApplication.app.getString(R.string.str_default_error_message))
                    },
                    onSuccess = { response: BaseResponse ->
                        SharedPref.saveStringToSharedPrefs("FCM_KEY", newToken)
                    }
                )
        )
    }

    /**
     * Writes the profile from an auth response to local storage and posts the navigate code only
     * when the insert succeeds. If the insert fails, the error is only logged: no error or success
     * is posted, and inProgress has already gone false, so the screen just stays where it is.
     */
    private fun updateCachedProfile(userProfileEntity: UserProfileEntity) {
        disposables.add(
            DataManager.insertUserProfile(userProfileEntity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        this.log("Error")
                    },
                    onSuccess = { id ->
                        this.log("Success")
                        // Success code for a completed login
                        _success.postValue(Constants.SUCCESS_NAVIGATE_TO_NEXT)
                    }
                )
        )

    }
}
