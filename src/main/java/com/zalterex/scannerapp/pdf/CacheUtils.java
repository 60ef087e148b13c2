package com.zalterex.scannerapp.pdf;

import android.app.Activity;
import android.util.Log;

import com.a.a.c_2;

public class CacheUtils {

    public static void clearCache(Activity activity) {
        Log.d("Utils", "clearGlideCache inside");

        // The memory cache is cleared on the calling thread.
        c_2.a(activity).f();

        // the disk cache is cleared off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Utils", "clearGlideCache inside2");
                // The same activity is captured by the background thread until the disk clearing
                // finishes.
                c_2.a(activity).g();
                Log.d("Utils", "clearGlideCache done");
            }
        }).start();
    }
}
