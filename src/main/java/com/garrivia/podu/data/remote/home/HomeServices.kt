/*
 * Fetches home-screen data and app configuration over Retrofit as RxJava Singles. Two lazily built
 * clients share one endpoint interface: the secure one serves the logged-in home request, and the
 * non-secure one serves the guest home request and the config request. Login state is read on each
 * getHomeInfo call, so every call follows the stored session.
 */
package com.garrivia.podu.data.remote.home

import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.AppConfigInfoResponse
import com.garrivia.podu.data.models.HomeResponse
import com.garrivia.podu.data.remote.RemoteServiceFactory

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.POST

class HomeServices : IHomeServices {
    /**
     * Built on first use, so the factory is not touched until a request is made.
     */
    private val service: HomeEndPoints by lazy {
        RemoteServiceFactory.getNonSecureInstance().create(HomeEndPoints::class.java)
    }

    private val secureService: HomeEndPoints by lazy {
        RemoteServiceFactory.getSecureInstance().create(HomeEndPoints::class.java)
    }

    override fun getHomeInfo(): Single<HomeResponse> =
        if (SharedPref.hasUserLoggedIn())
            secureService.getLoggedHomeResponse()
        else
            service.getNonLoggedHomeResponse()

    override fun getAppConfigs(): Single<AppConfigInfoResponse> =
        service.getAppConfigInfo()

    interface HomeEndPoints {
        @POST("user/home")
        fun getLoggedHomeResponse(): Single<HomeResponse>

        @GET("home")
        fun getNonLoggedHomeResponse(): Single<HomeResponse>

        @GET("app-config")
        fun getAppConfigInfo(): Single<AppConfigInfoResponse>
    }
}
