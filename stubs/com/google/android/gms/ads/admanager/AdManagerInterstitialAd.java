// Stand-in for com.google.android.gms.ads.admanager.AdManagerInterstitialAd (Google Mobile Ads stand-in): every load ends with no ad.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.LoadAdError;

public abstract class AdManagerInterstitialAd {
    /** The unit last asked for, as the SDK's ad objects carry their unit. */
    public static String lastAdUnitId;

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        lastAdUnitId = adUnitId;
        callback.onAdFailedToLoad(new LoadAdError("No ad network"));
    }

    public abstract void show(Activity activity);
}
