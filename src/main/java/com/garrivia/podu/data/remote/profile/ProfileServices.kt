/*
 * Implements the profile calls by forwarding each one to a Retrofit endpoint interface, built on
 * first use from the secure factory instance. Only updateProfileField adds work: it packs its two
 * arguments into a form map that is sent with PUT.
 */
package com.garrivia.podu.data.remote.profile

import com.garrivia.podu.data.models.AuthResponse
import com.garrivia.podu.data.models.AvatarsResponse
import com.garrivia.podu.data.models.BaseResponse
import com.garrivia.podu.data.remote.RemoteServiceFactory

import io.reactivex.Single

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PUT

class ProfileServices : IProfileServices
{
    // Built lazily, so no endpoint proxy is created until the first profile call. After that,
    // every call reuses the same proxy.
    private val service by lazy { RemoteServiceFactory.getSecureInstance().create(ProfileEndPoints::class.java) }

    override fun getUserAvailableAvatars(): Single<AvatarsResponse>
    {
        return service.getAvailableAvatars()
    }

    override fun getUserProfile(): Single<AuthResponse>
    {
        return service.getUserProfile()
    }

    override fun updateProfileField(fieldType: String, newValue: String): Single<BaseResponse>
    {
        // The map keys become the form field names. For example, fieldType "bio" and newValue "hi"
        // give the body type=bio&newValue=hi.
        val fields = mapOf("type" to fieldType, "newValue" to newValue)
        return service.updateProfileField(fields)
    }

    override fun checkIfUserEmailIsActivated(): Single<BaseResponse>
    {
        return service.checkIfUserEmailIsVerified()
    }


    interface ProfileEndPoints
    {
        @GET("avatars")
        fun getAvailableAvatars(): Single<AvatarsResponse>

        @GET("profile")
        fun getUserProfile(): Single<AuthResponse>

        // @FieldMap only works with @FormUrlEncoded. The map entries go URL-encoded into the PUT
        // body, not into the query string.
        @FormUrlEncoded
        @PUT("profile")
        fun updateProfileField(@FieldMap requestBody: Map<String, String>): Single<BaseResponse>

        @GET("user/email_verification")
        fun checkIfUserEmailIsVerified(): Single<BaseResponse>
    }
}
