/*
 * Implements the tracking calls by building a form field map from the arguments and posting it
 * through a Retrofit endpoint interface created from the non-secure factory instance. A userId of
 * -1 leaves the userId field out, so only the podcast and advertisement ids are sent. The
 * podcast-play call sends Int values, while the advertisement calls convert every value to String
 * to match the map types their endpoints accept. Retrofit's Single sends the request only when the
 * caller subscribes.
 */
package com.garrivia.podu.data.remote.tracking

import com.garrivia.podu.data.models.BaseResponse
import com.garrivia.podu.data.remote.RemoteServiceFactory

import io.reactivex.Single

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Services to tracking stats of podcasts and adverst
 */
class PlayerTrackingServices : IPlayerTrackingServices {

    /**
     * Built on the first tracking call, so the factory is not touched before then.
     */
    private val service: PlayerTrackingEndPoints by lazy {
        RemoteServiceFactory
            .getNonSecureInstance()
            .create(PlayerTrackingEndPoints::class.java)
    }

    override fun addNewPodcastPlayed(podcastId: Int, userId: Int): Single<BaseResponse> {
        val map = mutableMapOf("podcastId" to podcastId)

        // -1 stands for no user, e.g. addNewPodcastPlayed(5, -1) posts only podcastId=5.
        if (userId != -1) {
            map["userId"] = userId
        }

        return service.addNewPodcastPlayed(map)
    }

    override fun addAdverPlayed(podcastId: Int, advertisementId: String, userId: Int): Single<BaseResponse> {
        // The endpoint's field map is typed Map<String, String>, so the podcast id is turned into
        // a String.
        val map = mutableMapOf(
            "podcastId" to podcastId.toString(),
            "advertisementId" to advertisementId
        )

        if (userId != -1) {
            map["userId"] = userId.toString()
        }

        return service.addAdverPlayed(map)
    }

    override fun addAdverInteraction(
        podcastId: Int,
        advertisementId: String,
        userId: Int
    ): Single<BaseResponse> {
        val map = mutableMapOf(
            "podcastId" to podcastId.toString(),
            "advertisementId" to advertisementId
        )

        if (userId != -1) {
            map["userId"] = userId.toString()
        }

        return service.addAdverInteraction(map)
    }

    interface PlayerTrackingEndPoints {

        /**
         * Each map entry becomes one form field, and the path is resolved against the factory
         * instance's base URL.
         */
        @POST("addlisten/podcast")
        @FormUrlEncoded
        fun addNewPodcastPlayed(
            @FieldMap requestBody: Map<String, Int>
        ): Single<BaseResponse>

        @POST("addlisten/advertisement")
        @FormUrlEncoded
        fun addAdverPlayed(
            @FieldMap requestBody: Map<String, String>
        ): Single<BaseResponse>

        @POST("addaction/advertisement")
        @FormUrlEncoded
        fun addAdverInteraction(
            @FieldMap requestBody: Map<String, String>
        ): Single<BaseResponse>

    }

}
