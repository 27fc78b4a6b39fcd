// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads stand-in): initialization completes at once, with no ad network behind it.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete();
    }
}
