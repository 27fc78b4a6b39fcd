// Stand-in for com.google.android.gms.ads.admanager.AdManagerAdRequest (Google Mobile Ads stand-in): an empty request.
package com.google.android.gms.ads.admanager;

public final class AdManagerAdRequest {
    private AdManagerAdRequest() {
    }

    public static final class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
