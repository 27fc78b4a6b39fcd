/*
 * Builds form-encoded authentication requests: each public method packs its arguments into a
 * string map under fixed field names and passes it to a Retrofit endpoint interface, returning
 * that call's Single unchanged. The endpoint proxy is created once, on first use, from the
 * factory's non-secure instance, and all six calls share it. Each Single only describes the
 * request; with Retrofit's RxJava adapter nothing is sent until it is subscribed.
 */
package com.garrivia.podu.data.remote.auth

import com.garrivia.podu.data.models.AuthResponse
import com.garrivia.podu.data.models.BaseResponse
import com.garrivia.podu.data.remote.RemoteServiceFactory
import io.reactivex.Single
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

class AuthServices : IAuthServices {

    /**
     * Lazy, so the Retrofit proxy is built on the first call rather than at construction; Kotlin's
     * default lazy is synchronized, so concurrent first calls still create it only once.
     */
    private val service: AuthEndPoints by lazy {
        RemoteServiceFactory.getNonSecureInstance().create(AuthEndPoints::class.java)
    }

    override fun loginUser(email: String, password: String): Single<AuthResponse> {
        // The map keys are the form field names sent on the wire, so renaming a key changes the
        // request the server receives.
        val hashMap: Map<String, String> = mapOf("email" to email, "password" to password)
        return service.loginUser(hashMap)
    }

    override fun signUpUser(
        username: String,
        email: String,
        password: String,
        phone: String,
        dateOfBirth: String,
        gender: String,
        deviceType: String,
        deviceVersion: String
    ): Single<AuthResponse> {

        val hashMap: Map<String, String> = mapOf(
            "username" to username, "email" to email, "password" to password,
            "dob" to dateOfBirth, "gender" to gender, "device_type" to deviceType,
            "phone_number" to phone, "device_version" to deviceVersion
        )

        return service.signUpUser(hashMap)
    }

    override fun loginFBUser(
        email: String,
        userId: String,
        fbToken: String
    ): Single<AuthResponse> {

        // This request names the address field userEmail, unlike the other requests here, which
        // use email.
        val hashMap: Map<String, String> = mapOf(
            "userEmail" to email, "userId" to userId, "fbToken" to fbToken
        )

        return service.loginFBUser(hashMap)
    }

    override fun signUpFBUser(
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
    ): Single<AuthResponse> {

        // Carries the Facebook userId and fbToken alongside the account fields.
        val hashMap: Map<String, String> = mapOf(
            "username" to username, "email" to email, "password" to password,
            "dob" to dateOfBirth, "gender" to gender, "device_type" to deviceType,
            "device_version" to deviceVersion, "userId" to userId, "fbToken" to fbToken
        )

        return service.signUpFBUser(hashMap)
    }

    override fun forgetPass(email: String): Single<BaseResponse> {
        val hashMap: Map<String, String> = mapOf("email" to email)
        return service.forgetPass(hashMap)
    }

    override fun invalidateUserTokens(email: String, password: String): Single<AuthResponse> {
        val hashMap: Map<String, String> = mapOf("email" to email, "password" to password)
        return service.invalidateTokens(hashMap)
    }


    interface AuthEndPoints {

        @POST("login")
        @FormUrlEncoded
        fun loginUser(
            @FieldMap requestBody: Map<String, String>
        ): Single<AuthResponse>

        @POST("register")
        @FormUrlEncoded
        fun signUpUser(
            @FieldMap requestBody: Map<String, String>
        ): Single<AuthResponse>

        @POST("login/facebook")
        @FormUrlEncoded
        fun loginFBUser(
            @FieldMap requestBody: Map<String, String>
        ): Single<AuthResponse>

        @POST("register/facebook")
        @FormUrlEncoded
        fun signUpFBUser(
            @FieldMap requestBody: Map<String, String>
        ): Single<AuthResponse>

        @POST("forget-password")
        @FormUrlEncoded
        fun forgetPass(
            @FieldMap requestBody: Map<String, String>
        ): Single<BaseResponse>

        @POST("auth/invalidate_tokens")
        @FormUrlEncoded
        fun invalidateTokens(
            @FieldMap requestBody: Map<String, String>
        ): Single<AuthResponse>
    }
}
