/*
 * Static settings store over one private preferences file. setContext must be called before any
 * getter or setter, which otherwise fail on a null context. The setters use apply, so a new value
 * is visible to readers at once while the disk write happens in the background.
 */
package com.belvovio.ddna.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in shared preferences: the location shown in a graphic signature and the
 * timeout unit of the key's energy profile.
 */
public class PreferencesManager {

    private static final String PREFERENCES = "ddna_preferences";
    private static final String GRAPHIC_SIGNATURE_SHOW_LOCATION = "graphic_signature_show_location";
    private static final String TIMEOUT_UNIT = "timeout_unit";

    /**
     * Holds the application context, so no activity is kept alive by this static field.
     */
    private static Context context;

    public static void setContext(Context context) {
        PreferencesManager.context = context.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean getGraphicSignatureShowLocation() {
        // False when the setting has never been written.
        return preferences().getBoolean(GRAPHIC_SIGNATURE_SHOW_LOCATION, false);
    }

    public static void setGraphicSignatureShowLocation(boolean show) {
        preferences().edit().putBoolean(GRAPHIC_SIGNATURE_SHOW_LOCATION, show).apply();
    }

    public static int getTimeoutUnit() {
        // 0 when no unit has been stored yet.
        return preferences().getInt(TIMEOUT_UNIT, 0);
    }

    public static void setTimeoutUnit(int unit) {
        preferences().edit().putInt(TIMEOUT_UNIT, unit).apply();
    }
}
