/*
 * Builds and keeps the app's Retrofit clients. The secure client sends the stored bearer token and
 * logs in again on challenges, while the non-secure client does neither. Each getter builds its
 * client on the first call under a lock on the companion and returns the same instance afterwards.
 * Both clients share one 10 MB disk cache, the same timeouts, Moshi JSON with Kotlin reflection,
 * RxJava 2 call adapters and an interceptor that adds Accept, Platform and PlatformVersion
 * headers.
 */
package com.garrivia.podu.data.remote

import com.facebook.FacebookSdk

import java.util.concurrent.TimeUnit

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import android.os.Build

import com.garrivia.podu.data.DataManager
import com.garrivia.podu.utils.Constants

class RemoteServiceFactory private constructor() {
    companion object {
        @Volatile
        private var secureRetrofit: Retrofit? = null
        private var nonSecureRetrofit: Retrofit? = null
        // One Cache serves every client: two on the same folder would spoil each other's entries.
        private var cache: Cache? = null

        fun getSecureInstance(): Retrofit = secureRetrofit ?: synchronized(this) {
            makeRetrofitClient(true).also { secureRetrofit = it }
        }

        fun getNonSecureInstance(): Retrofit = nonSecureRetrofit ?: synchronized(this) {
            makeRetrofitClient(false).also { nonSecureRetrofit = it }
        }

        private fun makeRetrofitClient(isSecure: Boolean): Retrofit {
            // The base URL comes from a JVM system property and falls back to the built-in default
            // when that property is unset.
            return Retrofit.Builder()
                .baseUrl(System.getProperty("podu.api.base_url", "https://service.example/api/"))
                .client(makeOkHttpClient(isSecure))
                .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()).asLenient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

        }

        private fun makeOkHttpClient(isSecure: Boolean): OkHttpClient {
            // 10 * 1024 * 1024 = 10,485,760 bytes, computed as an Int and then widened to Long.
            val cacheSize = (10 * 1024 * 1024).toLong()
            val cacheDirPath = FacebookSdk.getCacheDir()
            // The cache is made once, by the first client built while the Facebook cache folder is
            // known; if that folder is null, the client is built with no cache.
            if (cache == null && cacheDirPath != null) cache = Cache(cacheDirPath, cacheSize)

            val builder = OkHttpClient.Builder()
                    .connectTimeout(Constants.NETWORK_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(Constants.NETWORK_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(Constants.NETWORK_TIMEOUT, TimeUnit.SECONDS)
                    .cache(cache)

            if (isSecure) {
                // Only the secure client re-authenticates; AuthenticationInterceptor retries a
                // challenged request with a freshly obtained token.
                builder.authenticator(AuthenticationInterceptor())
            }

            builder.addInterceptor(Interceptor { chain ->
                val token = DataManager.getUserToken()
                var request = chain.request()

                run {
                    var builder = request.newBuilder()
                            .addHeader("Accept", "application/json")
                            .addHeader("Platform", "ANDROID")
                            .addHeader("PlatformVersion", Build.VERSION.SDK_INT.toString())

                    if (isSecure) {
                        builder = builder.addHeader("Authorization", "Bearer $token")
                    }
                    request = builder.build()
                }
                chain.proceed(request)
            })
            return builder.build()
        }

        private fun makeStringClient(): Retrofit {
            return Retrofit.Builder()
                    .baseUrl(System.getProperty("podu.api.base_url", "https://service.example/api/"))
                    .client(makeOkHttpClient(false))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
        }
    }
}
