/*
 * Reads and toggles a user's favorite podcasts over the factory's secure Retrofit instance. One
 * lazily built endpoint proxy backs all three methods: the two reads are plain GETs, while
 * toggling posts the podcast id as a form field. Each method returns the Single unchanged, leaving
 * threading and subscription to the caller.
 */
package com.garrivia.podu.data.remote.favorites

import com.garrivia.podu.data.models.AllFavAndSubResponse
import com.garrivia.podu.data.models.FavoritesResponse
import com.garrivia.podu.data.models.ToggleFavoriteResponse
import com.garrivia.podu.data.remote.RemoteServiceFactory
import io.reactivex.Single
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

class FavoritesServices : IFavoritesServices{
    private val secureService: FavoritesEndPoints by lazy {
        RemoteServiceFactory.getSecureInstance().create(FavoritesEndPoints::class.java)
    }

    override fun getFavorites(): Single<FavoritesResponse> {
        return secureService.getFavorites()
    }

    override fun toggleFavoritePodcast(id: Int): Single<ToggleFavoriteResponse> {
        // The Int value is written in its string form in the form body, so id 42 goes out as
        // podcastId=42.
        val hashMap: Map<String, Int> = mapOf("podcastId" to id)
        return secureService.toggleFavoritePodcast(hashMap)
    }

    override fun getAllFavoritesAndSubscribedIds(): Single<AllFavAndSubResponse> {
        return secureService.getAllFavAndSubs()
    }

    interface FavoritesEndPoints {

        @GET("favorites")
        fun getFavorites(): Single<FavoritesResponse>

        @POST("favorite")
        @FormUrlEncoded
        fun toggleFavoritePodcast(@FieldMap requestBody: Map<String, Int>): Single<ToggleFavoriteResponse>

        @GET("favoritesandsubscriptions")
        fun getAllFavAndSubs(): Single<AllFavAndSubResponse>

    }

}
