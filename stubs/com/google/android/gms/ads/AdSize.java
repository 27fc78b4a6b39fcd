// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads is not served with the Ad Manager API): the sizes the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize LARGE_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
