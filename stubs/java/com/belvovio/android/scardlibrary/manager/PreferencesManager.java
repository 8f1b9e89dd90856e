package com.belvovio.android.scardlibrary.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for the smart-card reader library's reader configuration: the paired reader's name, kept
 * in the app's preferences.
 */
public final class PreferencesManager {

    private static final String FILE = "scardlibrary";
    private static final String DEVICE_NAME = "device_name";

    private PreferencesManager() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void saveConfiguration(Context context, Intent configuration) {
        prefs(context).edit().putString(DEVICE_NAME, configuration.getStringExtra(DEVICE_NAME)).apply();
    }

    public static void resetConfiguration(Context context) {
        prefs(context).edit().clear().apply();
    }

    public static String getDeviceName(Context context) {
        return prefs(context).getString(DEVICE_NAME, null);
    }

    public static Boolean isPaired(Context context) {
        return getDeviceName(context) != null;
    }
}
