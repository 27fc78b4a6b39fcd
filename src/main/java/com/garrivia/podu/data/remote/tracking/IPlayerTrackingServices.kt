/*
 * Declares the tracking calls for podcast plays, advertisement plays and advertisement
 * interactions, each returning the server's BaseResponse as an Rx Single.
 */
package com.garrivia.podu.data.remote.tracking

import com.garrivia.podu.data.models.BaseResponse

import io.reactivex.Single

interface IPlayerTrackingServices {

    fun addNewPodcastPlayed( podcastId: Int,userId: Int): Single<BaseResponse>

    fun addAdverPlayed( podcastId: Int, advertisementId: String,userId: Int): Single<BaseResponse>

    fun addAdverInteraction(podcastId: Int,advertisementId: String,userId: Int): Single<BaseResponse>

}
