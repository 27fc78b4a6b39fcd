/*
 * Declares how a device push token is sent to the server, flagged by platform.
 */
package com.garrivia.podu.data.remote.notifications

import com.garrivia.podu.data.models.BaseResponse

import io.reactivex.Single

interface INotificationServices {
    fun updateUserToken(newToken: String, isHuawei: Boolean): Single<BaseResponse>
}
