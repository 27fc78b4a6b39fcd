/*
 * Sends a device push token to the server as a form-encoded PUT through a lazily built secure
 * client. The token is tagged with a platform value chosen from the isHuawei flag.
 */
package com.garrivia.podu.data.remote.notifications

import com.garrivia.podu.data.models.BaseResponse
import com.garrivia.podu.data.remote.RemoteServiceFactory

import io.reactivex.Single

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.PUT

class NotificationServices : INotificationServices {
    private val service: NotificationEndPoints by lazy {
        RemoteServiceFactory.getSecureInstance().create(NotificationEndPoints::class.java)
    }

    override fun updateUserToken(newToken: String, isHuawei: Boolean): Single<BaseResponse> {
        // isHuawei false gives ANDROID and true gives HUAWEI, so updateUserToken("abc", false)
        // sends the fields token=abc and platform=ANDROID.
        val map = mapOf(
            "token" to newToken, "platform" to if (!isHuawei) "ANDROID" else "HUAWEI"
        )
        return service.updateUserFCMToken(map)
    }


    interface NotificationEndPoints {
        @FormUrlEncoded
        @PUT("user/updatetoken")
        fun updateUserFCMToken(@FieldMap requestBody: Map<String, String>): Single<BaseResponse>

    }

}
