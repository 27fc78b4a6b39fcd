/*
 * Declares the favorites calls: fetching favorites, toggling one podcast by id, and fetching
 * favorite and subscribed ids together, each as an RxJava Single.
 */
package com.garrivia.podu.data.remote.favorites

import com.garrivia.podu.data.models.AllFavAndSubResponse
import com.garrivia.podu.data.models.FavoritesResponse
import com.garrivia.podu.data.models.ToggleFavoriteResponse
import io.reactivex.Single

interface IFavoritesServices {

    fun getFavorites(): Single<FavoritesResponse>

    fun toggleFavoritePodcast(id: Int): Single<ToggleFavoriteResponse>

    fun getAllFavoritesAndSubscribedIds(): Single<AllFavAndSubResponse>
}
