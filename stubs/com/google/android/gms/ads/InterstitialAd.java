package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's interstitial ad. The ad service is not rebuilt: a load brings no
 * ad, so it is never loaded and showing does nothing.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Listener is ignored, so no load callbacks fire.
     */
    public void setAdListener(AdListener listener) {
    }

    /** Requests an ad: none comes. */
    public void loadAd(AdRequest request) {
    }

    /** Whether an ad is loaded: never. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void show() {
    }
}
