/*
 * Loads interstitial ads through the ads library and shows each one as soon as it loads.
 * adsDetails must be set before loadInterstitialAd, since a null value or a place with no ad unit
 * makes the call do nothing. initMobileAds skips setup, and with it its callback, once an earlier
 * setup has completed.
 */
package com.garrivia.podu.utils

import android.app.Activity
import android.content.Context
import com.garrivia.podu.data.models.AdPlace
import com.garrivia.podu.data.models.AdsDetails
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

object GooglePageAdsManager {

    private var isManagerInitialized = false
    var adsDetails: AdsDetails? = null
    var mAdManagerInterstitialAd: AdManagerInterstitialAd? = null

    fun initMobileAds(context: Context, onCompleteAction: () -> Unit) {
        // The flag is set only in the completion callback, so any call after that does nothing and
        // never runs its onCompleteAction.
        if (!isManagerInitialized)
            MobileAds.initialize(context) {
                isManagerInitialized = true
                onCompleteAction()
            }
    }

    fun loadInterstitialAd(context: Activity, adPlace: AdPlace) {
        val adRequest = AdManagerAdRequest.Builder().build()
        adsDetails?.getAdUnitInPlace(adPlace)?.let {
            AdManagerInterstitialAd.load(context, it, adRequest, object :
                AdManagerInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    LogUtils.log(adError.message)
                    // A failed load drops any earlier ad.
                    mAdManagerInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    mAdManagerInterstitialAd = interstitialAd
                    mAdManagerInterstitialAd?.show(context)

                }
            })
        }

    }
}
