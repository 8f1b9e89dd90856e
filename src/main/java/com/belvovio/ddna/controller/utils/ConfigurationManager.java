/*
 * Each accessor reads one resource (boolean, integer, string or string array) from the Context it
 * is given, so results follow the build's resource values and nothing is cached here. getCountries
 * turns the configured country names into COUNTRY values. getLinks builds the opening of the home
 * page's site JSON, preferring SitesListService's downloaded list over the built-in array when
 * dynamic sites are on.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.service.SitesListService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's configuration: feature flags and values read from res/values/config.xml.
 */
public final class ConfigurationManager {

    /** The countries the home page can list sites for. */
    public enum COUNTRY { ES, IT, ES_GT, ES_PE }

    /**
     * Private constructor, so no instance can be created; every member is static.
     */
    private ConfigurationManager() {
    }

    /**
     * Shared by all boolean flags; getBoolean throws Resources.NotFoundException when the id has
     * no boolean value.
     */
    private static boolean flag(Context context, int id) {
        return context.getResources().getBoolean(id);
    }

    public static boolean isTimestampSupported(Context context) {
        return flag(context, R.bool.timestamp_supported);
    }

    public static boolean getRemoteAccountSupport(Context context) {
        return flag(context, R.bool.remote_account_support);
    }

    public static int getSupportedDeviceTypesCount(Context context) {
        return context.getResources().getInteger(R.integer.supported_device_types_count);
    }

    public static boolean areSecurityTasksEnabled(Context context) {
        return flag(context, R.bool.security_tasks_enabled);
    }

    public static boolean getBluetoothSupport(Context context) {
        return flag(context, R.bool.bluetooth_support);
    }

    public static boolean isLocalDeviceSupported(Context context) {
        return flag(context, R.bool.local_device_supported);
    }

    public static boolean isMultipleCertsSupported(Context context) {
        return flag(context, R.bool.multiple_certs_supported);
    }

    public static boolean isMultipleProfilesSupported(Context context) {
        return flag(context, R.bool.multiple_profiles_supported);
    }

    public static boolean isPdfGraphicSignEditableEnabled(Context context) {
        return flag(context, R.bool.pdf_graphic_sign_editable);
    }

    public static boolean areLargeNamesSupportedForGraphicSign(Context context) {
        return flag(context, R.bool.large_names_graphic_sign);
    }

    public static boolean isGraphicSignatureWithLogo(Context context) {
        return flag(context, R.bool.graphic_signature_with_logo);
    }

    public static boolean areDynamicSitesEnabled(Context context) {
        return flag(context, R.bool.dynamic_sites_enabled);
    }

    public static boolean isAutoUpdateCertificatesEnabled(Context context) {
        return flag(context, R.bool.auto_update_certificates);
    }

    public static boolean isLastSeenLimitEnabled(Context context) {
        return flag(context, R.bool.last_seen_limit_enabled);
    }

    public static int getLastSeenLimitMinutes(Context context) {
        return context.getResources().getInteger(R.integer.last_seen_limit_minutes);
    }

    public static boolean isResetPinWithOTPEnabled(Context context) {
        return flag(context, R.bool.reset_pin_with_otp);
    }

    public static boolean isAlternativeServerEnabled(Context context) {
        return flag(context, R.bool.alternative_server);
    }

    public static String getPatternDateFormatterForDate(Context context) {
        return context.getString(R.string.pattern_date);
    }

    public static String getPatternDateFormatterForTime(Context context) {
        return context.getString(R.string.pattern_time);
    }

    public static String getPatternDateFormatterForDateTime(Context context) {
        return context.getString(R.string.pattern_date_time);
    }

    public static String getTimeZone(Context context) {
        return context.getString(R.string.time_zone);
    }

    /**
     * Keeps the configured order and any duplicates; a name that is not exactly a COUNTRY
     * constant, such as lowercase "es", makes valueOf throw IllegalArgumentException.
     */
    public static List<COUNTRY> getCountries(Context context) {
        List<COUNTRY> countries = new ArrayList<>();
        for (String c : context.getResources().getStringArray(R.array.countries)) {
            countries.add(COUNTRY.valueOf(c));
        }
        return countries;
    }

    /**
     * The country's sites (config "sites": "COUNTRY|label|url") as the opening of the home page's
     * JSON, {"sites":[{...},{...}  left open for the bookmarks; "" when the country has none.
     * With dynamic sites enabled, the list SitesListService downloaded comes first.
     */
    public static String getLinks(COUNTRY country, Context context) {
        // A null from getSites (nothing downloaded) falls through to the built-in list, while ""
        // (an empty downloaded list) is returned as is, so an empty download hides the built-in
        // sites.
        String downloaded = areDynamicSitesEnabled(context) ? SitesListService.getSites(context, country.name()) : null;
        if (downloaded != null) return downloaded;
        StringBuilder links = new StringBuilder();
        for (String site : context.getResources().getStringArray(R.array.sites)) {
            // The limit of 3 keeps any further '|' inside the url: "IT|News|path|x" gives IT, News
            // and path|x. An entry with fewer than three parts throws
            // ArrayIndexOutOfBoundsException once its country matches.
            String[] parts = site.split("\\|", 3);
            if (!parts[0].equals(country.name())) continue;
            try {
                // An empty builder marks the first matching site, which opens the array; each
                // later site is preceded by a comma, and JSONObject escapes quotes in the label
                // and url.
                links.append(links.length() == 0 ? "{\"sites\":[" : ",")
                        .append(new JSONObject().put("url", parts[2]).put("icon", "").put("label", parts[1]));
            } catch (JSONException e) {
                // put gets fixed keys and string values here, so the checked JSONException is
                // rethrown unchecked instead of being declared.
                throw new IllegalStateException(e);
            }
        }
        return links.toString();
    }
}
