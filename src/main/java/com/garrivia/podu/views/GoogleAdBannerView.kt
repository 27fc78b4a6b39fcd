/*
 * Wraps a Google Ad Manager banner in a frame. initView builds an ad view of the given size, takes
 * the ad unit for the place from GooglePageAdsManager's details, starts loading and attaches the
 * view.
 */
package com.garrivia.podu.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.garrivia.podu.data.models.AdPlace
import com.garrivia.podu.utils.GooglePageAdsManager
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

class GoogleAdBannerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) :
        FrameLayout(context, attrs, defStyleAttr) {


    /**
     * Each call adds another ad view without removing earlier ones.
     */
    fun initView(adBannerSize: AdSize = AdSize.MEDIUM_RECTANGLE, adPlace: AdPlace) {
        val adView = AdManagerAdView(context)
        val adRequest = AdManagerAdRequest.Builder().build()
        adView.setAdSizes(adBannerSize)
        adView.adUnitId = GooglePageAdsManager.adsDetails?.getAdUnitInPlace(adPlace) ?: ""
        adView.loadAd(adRequest)
        addView(adView)

    }


}
