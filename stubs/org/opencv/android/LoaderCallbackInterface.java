package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader callback: told whether the natives were loaded.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
