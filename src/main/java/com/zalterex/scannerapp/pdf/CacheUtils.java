/*
 * Clears Glide's image caches: memory right away on the calling thread, disk on a new thread, so
 * the method returns before disk clearing finishes.
 */
package com.zalterex.scannerapp.pdf;

import android.app.Activity;
import android.util.Log;

import com.bumptech.glide.Glide;

public class CacheUtils {

    public static void clearCache(Activity activity) {
        Log.d("Utils", "clearGlideCache inside");

        // Glide clears memory only from the main thread.
        Glide.get(activity).clearMemory();

        // the disk cache is cleared off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Utils", "clearGlideCache inside2");
                Glide.get(activity).clearDiskCache();
                Log.d("Utils", "clearGlideCache done");
            }
        }).start();
    }
}
