// Stand-in for com.google.android.gms.ads.admanager.AdManagerAdView (Google Mobile Ads stand-in): an empty banner slot that loads no ad.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class AdManagerAdView extends FrameLayout {
    private String adUnitId = "";

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ad network: nothing is requested and the slot stays empty. */
    public void loadAd(AdManagerAdRequest request) {
    }
}
