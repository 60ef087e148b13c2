package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad request, under the name the app calls it by; it carries nothing.
 */
public class c_2 {

    /** Builder of a request. */
    public static class a {
        /** Builds the request. */
        public c_2 a() {
            return new c_2();
        }
    }
}
