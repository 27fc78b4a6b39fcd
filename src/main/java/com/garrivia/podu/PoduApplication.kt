/*
 * Holds process-wide state for the app in the companion object of an `Application` subclass.
 * `onCreate` sets `app` and the database before anything else runs. The lazy ExoPlayer objects are
 * created on first use from `app`. Favourite and subscription checks read `listOfFavsAndSubs`.
 * Each toggle posts the id to its single-live event before editing that list. Explored show ids
 * are kept as a comma-separated string in a `StringBuilder` and written back to shared prefs after
 * each addition.
 */
package com.garrivia.podu

import android.app.Application
import android.os.Build
import android.os.Handler
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.local.db.AppDatabase
import com.garrivia.podu.data.models.AllFavAndSubResponse
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.utils.AwesomeSingleLiveEvent
import com.facebook.FacebookSdk
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.security.ProviderInstaller
import java.io.File
import java.util.concurrent.Executor

class PoduApplication : MultiDexApplication() {
    companion object {

        /**
         * Set first in `onCreate`; every lazy below reads it, so touching them earlier throws
         * `UninitializedPropertyAccessException`.
         */
        lateinit var app: Application
        lateinit var appDataBase: AppDatabase

        /**
         * While null, the check functions return false and the toggles still post but change no
         * list.
         */
        var listOfFavsAndSubs: AllFavAndSubResponse? = null

        /**
         * Shares `simpleCache` and `exoDatabaseProvider` with `cacheDataSourceFactory`, so
         * playback can read what downloads wrote.
         */
        val downloadManager: DownloadManager by lazy {
            initDownloadManager()
        }

        val downloadNotificationHelper: DownloadNotificationHelper by lazy {
            DownloadNotificationHelper(app, "Podcast_Download_Channel_Id")
        }

        val cacheDataSourceFactory: CacheDataSource.Factory by lazy {

            // Reads are served from `simpleCache`, and misses go to HTTP; with
            // `FLAG_IGNORE_CACHE_ON_ERROR`, a failing cache read falls back to the network.
            val cacheDataSourceFactory = CacheDataSource.Factory()
            cacheDataSourceFactory.setCache(simpleCache)
            cacheDataSourceFactory.setUpstreamDataSourceFactory(getDataSourceFactory())
            cacheDataSourceFactory.setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            return@lazy cacheDataSourceFactory

        }

        private val exoDatabaseProvider: ExoDatabaseProvider by lazy {
            ExoDatabaseProvider(app)
        }

        /**
         * Built lazily once, so a single `SimpleCache` ever opens the downloads folder.
         */
        private val simpleCache: SimpleCache by lazy {
            getSimpleCache(exoDatabaseProvider)
        }

        // Comma-separated ids of shows the user has already explored, e.g. "3,17,"
        private val listExploredShows: StringBuilder by lazy {
            StringBuilder(SharedPref.getStringFromSharedPrefs("USER_VIEWED_EXPLORE_SHOWS_KEY"))
        }

        val updateFavLiveData = AwesomeSingleLiveEvent<Int?>()
        val updateSubsLiveData = AwesomeSingleLiveEvent<Int?>()
        val updateProfileLiveData = AwesomeSingleLiveEvent<Int?>()
        val updateExploredLiveData = AwesomeSingleLiveEvent<Int?>()
        val downloadedPodcastState = AwesomeSingleLiveEvent<Podcast>()


        /**
         * With the list "3,17," and id 5, the check fails, the text becomes "3,17,5," and that
         * text is both posted and saved; a null id is appended as "null,".
         */
        fun addExploredShow(id: Int?) {
            if (!checkExploredBefore(id)) {
                listExploredShows.append("$id,")
                updateExploredLiveData.postValue(id)
                SharedPref.saveStringToSharedPrefs(
                    "USER_VIEWED_EXPLORE_SHOWS_KEY",
                    listExploredShows.toString()
                )
            }
        }

        /**
         * Both branches post the id before editing the list; the result is the add or remove
         * outcome, or null when there is no list. A null id is checked as null but stored as 0.
         */
        fun toggleFav(id: Int?) = if (checkFavStatus(id)) {
            updateFavLiveData.postValue(id)
            listOfFavsAndSubs?.favoritePodcastsIds?.remove(id ?: 0)
        } else {
            updateFavLiveData.postValue(id)
            listOfFavsAndSubs?.favoritePodcastsIds?.add(id ?: 0)
        }


        fun toggleSub(id: Int?) = if (checkSubStatus(id)) {
            updateSubsLiveData.postValue(id)
            listOfFavsAndSubs?.subscribedShowsIds?.remove(id ?: 0)
        } else {
            updateSubsLiveData.postValue(id)
            listOfFavsAndSubs?.subscribedShowsIds?.add(id ?: 0)
        }


        /**
         * Posts after 300 ms through a `Handler` bound to the calling thread's looper, so the
         * caller's thread needs a looper.
         */
        fun updateDownloadPodcastState(podcast: Podcast) {
            Handler().postDelayed({
                downloadedPodcastState.postValue(podcast)
            }, 300)
        }


        fun checkFavStatus(id: Int?): Boolean {
            // `== true` turns a missing response or list into false.
            return listOfFavsAndSubs?.favoritePodcastsIds?.contains(id) == true
        }

        fun checkSubStatus(id: Int?): Boolean {
            return listOfFavsAndSubs?.subscribedShowsIds?.contains(id) == true
        }

        /**
         * For "3,17," and id 7, ",3,17," does not contain ",7,", so it returns false.
         */
        fun checkExploredBefore(id: Int?): Boolean {
            // Leading comma so that e.g. id 1 does not match an entry "11,"
            return ",$listExploredShows".contains(",$id,")
        }


        fun clearSavedData() {
            listOfFavsAndSubs = null
        }

        @Synchronized
        private fun initDownloadManager(): DownloadManager {
            return DownloadManager(
                app,
                exoDatabaseProvider,
                simpleCache, getDataSourceFactory(), Executor(Runnable::run)
            )
        }


        // Downloads live in a folder of their own under the app's files, which Android never
        // clears to free space, unlike the cache folder.
        private fun getSimpleCache(databaseProvider: ExoDatabaseProvider) = SimpleCache(
            File(app.getFilesDir(), "downloads"),
            NoOpCacheEvictor(),
            databaseProvider
        )

        /**
         * The HTTP factory sends a user agent built from the app context and "PoduPodcast".
         */
        private fun getDataSourceFactory() = DefaultHttpDataSource.Factory().apply {
            setUserAgent(
                Util.getUserAgent(
                    app,
                    "PoduPodcast"
                )
            )
        }


    }


    override fun onCreate() {
        super.onCreate()
        // Must come first, since the database and all lazy companion members use `app`.
        app = this
        appDataBase = AppDatabase.buildDatabase(this)

        // Older devices need an updated security provider
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Any failure here is swallowed so startup goes on.
            try {
                ProviderInstaller.installIfNeeded(app)
                AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
            } catch (e: Exception) {
            }
        }

        // The Facebook SDK gets its client token before it is initialised.
        FacebookSdk.setClientToken("YOUR_FACEBOOK_CLIENT_TOKEN")
        FacebookSdk.sdkInitialize(applicationContext)
        FacebookSdk.fullyInitialize()

    }


}
