// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads stand-in): with no ad network behind it, initialization
// completes about a second later on the main thread, standing for the SDK's own set-up.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(listener::onInitializationComplete, 1000);
    }
}
