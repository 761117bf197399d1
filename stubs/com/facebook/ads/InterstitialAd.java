// Stand-in for the Audience Network ad SDK, which cannot be had here: an interstitial that never
// loads, so it is never shown.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {

    /**
     * Context and placement id are ignored here, unlike the SDK.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
    }
}
