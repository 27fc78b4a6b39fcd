/*
 * Declares the authentication calls the data layer relies on, each returning an RxJava Single of
 * the parsed response; AuthServices implements them by posting form fields.
 */
package com.garrivia.podu.data.remote.auth

import com.garrivia.podu.data.models.AuthResponse
import com.garrivia.podu.data.models.BaseResponse
import io.reactivex.Single

interface IAuthServices {

    fun loginUser(email: String, password: String): Single<AuthResponse>

    fun signUpUser(
        username: String,
        email: String,
        password: String,
        phone: String,
        dateOfBirth: String,
        gender: String,
        deviceType: String,
        deviceVersion: String
    ): Single<AuthResponse>

    fun loginFBUser(
        email: String,
        userId: String,
        fbToken: String
    ): Single<AuthResponse>

    fun signUpFBUser(
        username: String,
        email: String,
        password: String,
        phone: String,
        dateOfBirth: String,
        gender: String,
        deviceType: String,
        deviceVersion: String,
        userId: String,
        fbToken: String
    ): Single<AuthResponse>

    /**
     * Password reset answers with the plain BaseResponse rather than an AuthResponse.
     */
    fun forgetPass(email: String): Single<BaseResponse>

    /**
     * Takes the same credentials as loginUser and also yields an AuthResponse.
     */
    fun invalidateUserTokens(email: String, password: String): Single<AuthResponse>
}
