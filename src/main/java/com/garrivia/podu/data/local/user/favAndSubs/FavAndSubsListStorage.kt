/*
 * Stores the last played podcast and the favourites-and-subscriptions response in shared
 * preferences as JSON strings under two fixed keys, using Moshi with the Kotlin reflection
 * adapter. Each save serializes its object and overwrites the stored string. Each get reads that
 * string back and parses it, building a new Moshi instance on every call. The getters treat an
 * empty stored string differently: the podcast getter returns null, while the list getter returns
 * an empty response object.
 */
package com.garrivia.podu.data.local.user.favAndSubs

import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.AllFavAndSubResponse
import com.garrivia.podu.data.models.Podcast
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException

class FavAndSubsListStorage : IFavAndSubsListStorage {

    companion object {

        const val LAST_PLAYED_PODCAST = "LATEST_KEY"
        const val FAV_LIST_KEY = "LIST_KEY"

    }

    override fun saveLatestPodcast(podcast: Podcast) {

        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val adapter: JsonAdapter<Podcast> = moshi.adapter(Podcast::class.java)
        val podcastJson = adapter.toJson(podcast)

        SharedPref.saveStringToSharedPrefs(LAST_PLAYED_PODCAST, podcastJson)

    }

    @Throws(IOException::class)
    override fun getLatestPodcast(): Podcast? {

        val podcastJson = SharedPref.getStringFromSharedPrefs(LAST_PLAYED_PODCAST)
        // An empty stored string means there is no saved podcast, so no parsing is attempted.
        return if (podcastJson.isEmpty()) null else {

            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val adapter: JsonAdapter<Podcast> =
                moshi.adapter(Podcast::class.java)
            // fromJson can still return null, for example when the stored JSON is the literal
            // null.
            adapter.fromJson(podcastJson)
        }


    }

    override fun saveFavsAndSubsList(favsAndSubs: AllFavAndSubResponse) {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val adapter: JsonAdapter<AllFavAndSubResponse> =
            moshi.adapter(AllFavAndSubResponse::class.java)
        val favsAndSubsJson = adapter.toJson(favsAndSubs)

        SharedPref.saveStringToSharedPrefs(FAV_LIST_KEY, favsAndSubsJson)

    }

    @Throws(IOException::class)
    override fun getFavsAndSubsList(): AllFavAndSubResponse? {

        val favsAndSubsJson = SharedPref.getStringFromSharedPrefs(FAV_LIST_KEY)
        return if (favsAndSubsJson.isNullOrEmpty()) {
            // Callers get an empty response holding zero and two empty mutable lists, not null,
            // when nothing has been stored.
            AllFavAndSubResponse(0, mutableListOf(), mutableListOf())

        } else {

            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val adapter: JsonAdapter<AllFavAndSubResponse> =
                moshi.adapter(AllFavAndSubResponse::class.java)
            adapter.fromJson(favsAndSubsJson)
        }


    }
}
