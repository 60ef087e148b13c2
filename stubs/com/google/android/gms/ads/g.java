package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's interstitial ad, under the name the app calls it by. The ad
 * service is not rebuilt: a load brings no ad, so it is never loaded and showing does nothing.
 */
public class g {
    public g(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
    }

    /** Sets the listener. */
    public void a(a_2 listener) {
    }

    /** Requests an ad: none comes. */
    public void a(c_2 request) {
    }

    /** Whether an ad is loaded: never. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void b() {
    }
}
