/*
 * Declares the home-screen and app-config fetches that HomeServices implements, each returning a
 * single-result RxJava Single.
 */
package com.garrivia.podu.data.remote.home

import com.garrivia.podu.data.models.AppConfigInfoResponse
import com.garrivia.podu.data.models.HomeResponse

import io.reactivex.Single

interface IHomeServices {
    fun getHomeInfo(): Single<HomeResponse>

    fun getAppConfigs(): Single<AppConfigInfoResponse>
}
