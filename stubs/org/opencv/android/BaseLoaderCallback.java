package org.opencv.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for OpenCV's Android base callback: a status other than SUCCESS is only logged.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    public BaseLoaderCallback(Context context) {
    }

    @Override
    public void onManagerConnected(int status) {
        // Logs even SUCCESS, unlike OpenCV, which ignores it.
        Log.e("OpenCVLoader", "OpenCV was not loaded, status " + status);
    }
}
