/*
 * Static helpers over the app's default SharedPreferences, so every caller reads and writes one
 * shared store by key.
 */
package com.zalterex.scannerapp.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getDefaultPrefs(context).edit();
    }

    public static void putIntPref(String pref, int val, Context context) {
        // apply() updates memory at once and persists asynchronously, so getIntPref sees the value
        // immediately.
        Preferences.getEditor(context).putInt(pref, val).apply();
    }

    public static int getIntPref(String pref, int def, Context context) {
        return Preferences.getDefaultPrefs(context).getInt(pref, def);
    }

}
