/*
 * Declares the profile calls the app makes: email activation check, available avatars, profile
 * fetch and single-field update. Each returns an RxJava Single that emits one response or an
 * error.
 */
package com.garrivia.podu.data.remote.profile

import com.garrivia.podu.data.models.AuthResponse
import com.garrivia.podu.data.models.AvatarsResponse
import com.garrivia.podu.data.models.BaseResponse

import io.reactivex.Single

interface IProfileServices {

    fun checkIfUserEmailIsActivated(): Single<BaseResponse>
    fun getUserAvailableAvatars(): Single<AvatarsResponse>
    fun getUserProfile(): Single<AuthResponse>
    fun updateProfileField(fieldType: String, newValue: String): Single<BaseResponse>
}
