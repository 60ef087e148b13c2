package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad listener, under the name the app calls it by.
 */
public abstract class a_2 {

    /** Called when a shown ad is closed; since the stand-in never shows one, it is never called. */
    public void a() {
    }
}
