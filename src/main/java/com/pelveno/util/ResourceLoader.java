package com.pelveno.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Manages the libraries resources.
 *
 */
public class ResourceLoader
{
    private static Context appContext = null;
    private static AssetManager assets = null;

    private static boolean warned = false;

    /**
     * Opens an asset.
     *
     * @param name the name of the asset relative to the assets folder
     * @return the asset's InputStream
     * @throws IOException on error
     */
    public static InputStream openAsset(String name) throws IOException
    {
        // Until init() has run, assets is null and this throws NullPointerException.
        return assets.open(name);
    }

    /**
     * Stores the application context and its assets, once.
     *
     * @param context the application context
     */
    public static void init(Context context)
    {
        // Only the first call stores anything, and later contexts are ignored. The application
        // context is kept, not the one passed in.
        if (appContext == null)
        {
            appContext = context.getApplicationContext();
            assets = appContext.getAssets();
        }
    }

    public static boolean isInitialized()
    {
        // The warning is logged at most once per process, however often this is called.
        if (assets == null && !warned)
        {
            Log.w("PdfBoxAndroid", "Call PDFBoxResourceLoader.init() first to decrease resource load time");
            warned = true;
        }
        return (assets != null);
    }
}
