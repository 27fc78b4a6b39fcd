/*
 * Lists and toggles show subscriptions through a lazily created Retrofit proxy on the factory's
 * secure instance, returning each call's Single untouched.
 */
package com.garrivia.podu.data.remote.favorites

import com.garrivia.podu.data.models.SubscriptionsResponse
import com.garrivia.podu.data.models.ToggleSubscriptionResponse
import com.garrivia.podu.data.remote.RemoteServiceFactory
import io.reactivex.Single
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

class SubscriptionsServices : ISubscriptionsServices {

    private val service: FavoritesEndPoints by lazy {
        RemoteServiceFactory.getSecureInstance().create(FavoritesEndPoints::class.java)
    }

    override fun getSubscriptions(): Single<SubscriptionsResponse> {
        return service.getSubscriptions()
    }

    override fun toggleSubscribedShow(id: Int): Single<ToggleSubscriptionResponse> {
        // Sent as the form field showId, so id 7 goes out as showId=7.
        val hashMap: Map<String, Int> = mapOf("showId" to id)
        return service.toggleSubscribedPodcast(hashMap)
    }

    /**
     * Nested, so it does not clash with the interface of the same name inside FavoritesServices;
     * it declares only the two subscription endpoints.
     */
    interface FavoritesEndPoints {

        @GET("subscriptions")
        fun getSubscriptions(): Single<SubscriptionsResponse>

        @POST("subscribe")
        @FormUrlEncoded
        fun toggleSubscribedPodcast(@FieldMap requestBody: Map<String, Int>): Single<ToggleSubscriptionResponse>

    }
}
