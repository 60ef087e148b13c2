package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad listener.
 */
public abstract class AdListener {

    /** Called when a shown ad is closed; since the stand-in never shows one, it is never called. */
    public void onAdClosed() {
    }
}
