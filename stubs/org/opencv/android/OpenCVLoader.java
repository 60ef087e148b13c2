package org.opencv.android;

import android.content.Context;

/**
 * Stand-in for OpenCV's Android loader: loads the natives that the desktop OpenCV package
 * (org.openpnp:opencv) carries for this machine. There is no OpenCV Manager service to bind to.
 */
public class OpenCVLoader {

    /** Loads the bundled natives; says whether that worked. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The OpenCV Manager app cannot be reached here, so nothing is bound and false is returned. */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        // The callback is never called, unlike OpenCV's loader.
        return false;
    }
}
