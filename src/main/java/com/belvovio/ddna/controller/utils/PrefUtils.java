/*
 * Keeps the app's persistent state under keys of one private SharedPreferences file. Profile,
 * bookmark and history lists are stored as JSON array strings, flags as booleans, and the last
 * location as one comma-joined string. Each list update is a full read-modify-write: the whole
 * array is loaded, changed in memory and written back. Profiles are saved with their class name
 * and rebuilt by reflection, so one list can hold any Profile subclass. The current profile lives
 * only in a static field and is never written to the file.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Base64;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.Bookmark;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.HistoryElement;
import com.belvovio.ddna.model.Profile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's stored state in shared preferences: profiles, bookmarks, history, flags, the last-seen
 * time and an encrypted store (AES-GCM with a key the app makes on first use); and the profile
 * chosen in this run.
 */
public final class PrefUtils {

    /**
     * These strings are the keys in the preferences file; changing one leaves data already stored
     * under the old key unread.
     */
    private static final String PROFILES = "profiles";
    private static final String BOOKMARKS = "bookmarks";
    private static final String HISTORY = "history";
    private static final String SHOULD_CONFIGURE = "should_configure";
    private static final String FIRST_TIME = "first_time";
    private static final String UPDATED = "updated";
    private static final String FIND_ME = "find_me_your_smartphone";
    private static final String GRAPHIC_SIGNATURE = "graphic_signature_requested";
    private static final String TUTORIAL = "tutorial_to_be_shown";
    private static final String LANGUAGE = "language";
    private static final String LAST_SEEN = "last_seen";
    private static final String LAST_LOCATION = "last_location";
    private static final String SIGNATURE_IMAGE_TYPE = "signature_image_type";
    /**
     * Holds the Base64 AES key. Encrypted values are stored under their own key with an "enc_"
     * prefix, kept apart from the plain keys here.
     */
    private static final String KEY_STORE = "ddna_key";

    /* The current profile as set in this run, with its PIN and OTP. */
    private static Profile currentProfile;

    private PrefUtils() {
    }

    /**
     * Uses the application context, so callers need no context of their own; the overload below
     * does the same with a given context.
     */
    private static SharedPreferences prefs() {
        return prefs(Bit4Application.getAppContext());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Constants.DDNA_PREFERENCES, Context.MODE_PRIVATE);
    }

    // ---- profiles

    private static JSONObject toJson(Profile profile) throws Exception {
        // The class name is stored beside the data so fromJson can rebuild the right subclass;
        // renaming or moving a Profile subclass leaves its stored entries unreadable.
        return new JSONObject().put("class", profile.getClass().getName()).put("profile", profile.serialize());
    }

    private static Profile fromJson(JSONObject json) throws Exception {
        // Each stored subclass needs a public constructor taking a JSONObject, which receives the
        // inner "profile" object.
        return (Profile) Class.forName(json.getString("class")).getConstructor(JSONObject.class)
                .newInstance(json.getJSONObject("profile"));
    }

    public static List<Profile> loadProfiles() {
        List<Profile> profiles = new ArrayList<>();
        try {
            // A missing key reads as the empty array, so a fresh install yields an empty list.
            JSONArray array = new JSONArray(prefs().getString(PROFILES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                profiles.add(fromJson(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return profiles;
    }

    private static void saveProfiles(List<Profile> profiles) {
        JSONArray array = new JSONArray();
        try {
            for (Profile p : profiles) {
                array.put(toJson(p));
            }
        } catch (Exception e) {
            Logger.error(e);
            // Any entry that fails to serialize cancels the whole write, so the stored list stays
            // as it was instead of being saved in part.
            return;
        }
        // apply() writes to disk later, but the in-memory preferences hold the new string at once,
        // so an immediate loadProfiles already sees it.
        prefs().edit().putString(PROFILES, array.toString()).apply();
    }

    private static boolean same(Profile a, Profile b) {
        // Identity is class plus name: profiles of different classes may share a name, and a
        // renamed profile counts as a new one.
        return a.getClass() == b.getClass() && a.getName().equals(b.getName());
    }

    private static int indexOf(List<Profile> profiles, Profile profile) {
        for (int i = 0; i < profiles.size(); i++) {
            if (same(profiles.get(i), profile)) {
                return i;
            }
        }
        return -1;
    }

    /** Stores the profile, replacing the stored one of the same kind and name. */
    public static void saveProfile(Profile profile) {
        List<Profile> profiles = loadProfiles();
        // Example: with [A "x", B "y"] stored, saving a new A "x" replaces index 0 and keeps the
        // order, while saving A "z" appends it at the end.
        int index = indexOf(profiles, profile);
        if (index >= 0) {
            profiles.set(index, profile);
        } else {
            profiles.add(profile);
        }
        saveProfiles(profiles);
    }

    public static boolean removeProfile(Profile profile) {
        List<Profile> profiles = loadProfiles();
        int index = indexOf(profiles, profile);
        if (index < 0) {
            return false;
        }
        profiles.remove(index);
        saveProfiles(profiles);
        // Only the in-memory current profile is cleared when it matches the removed one.
        if (currentProfile != null && same(currentProfile, profile)) {
            currentProfile = null;
        }
        return true;
    }

    public static void removeAllProfiles() {
        // Removing the key, instead of writing an empty array, lets later loads fall back to the
        // "[]" default.
        prefs().edit().remove(PROFILES).apply();
        currentProfile = null;
    }

    public static boolean hasProfiles() {
        return !loadProfiles().isEmpty();
    }

    public static boolean isProfileAlreadyPresentInList(Profile profile) {
        return indexOf(loadProfiles(), profile) >= 0;
    }

    public static boolean hasProfilesWithAuthCertificate() {
        for (Profile p : loadProfiles()) {
            try {
                // A profile whose certificate getter throws is logged and skipped, and the search
                // goes on with the next one; the sign-certificate search below follows the same
                // rule.
                if (p.getAuthCertificate() != null) return true;
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return false;
    }

    public static boolean hasProfilesWithSignCertificate() {
        for (Profile p : loadProfiles()) {
            try {
                if (p.getSignCertificate() != null) return true;
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return false;
    }

    public static DDNAKeyBit4idProfile getDDNAKeyProfile() {
        for (Profile p : loadProfiles()) {
            // Returns the first stored profile of this class; any later ones are not looked at.
            if (p instanceof DDNAKeyBit4idProfile) return (DDNAKeyBit4idProfile) p;
        }
        return null;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    /** The profile last chosen in this run (with its PIN), or null. */
    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    /** Forgets the profile chosen in an earlier run: a new run starts with none. */
    public static void clearCurrentProfileOldPreferences() {
        currentProfile = null;
    }

    // ---- encrypted store

    private static SecretKeySpec appKey(Context context) {
        SharedPreferences p = prefs(context);
        String stored = p.getString(KEY_STORE, null);
        // On first use a random 256-bit key is made and stored. commit() writes it synchronously
        // before it is used, and later calls decode the same key.
        if (stored == null) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            stored = Base64.encodeToString(key, Base64.NO_WRAP);
            p.edit().putString(KEY_STORE, stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    public static void storeEncrypted(String key, String value, Context context) {
        // A null value deletes the entry, so a later read returns the caller's default.
        if (value == null) {
            prefs(context).edit().remove("enc_" + key).apply();
            return;
        }
        try {
            // A fresh 12-byte nonce for each write, since GCM must not reuse a nonce with the same
            // key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, appKey(context), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Stored layout: nonce, then the ciphertext followed by its 16-byte tag; for example,
            // a 5-byte value gives 12 + 5 + 16 = 33 bytes before Base64.
            byte[] out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            prefs(context).edit().putString("enc_" + key, Base64.encodeToString(out, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // A failure is only logged, and any earlier encrypted value stays in place.
            Logger.error(e);
        }
    }

    public static String getStoredAndDecrypted(String key, String defaultValue, Context context) {
        String stored = prefs(context).getString("enc_" + key, null);
        if (stored == null) return defaultValue;
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are taken back as the nonce, matching the layout storeEncrypted
            // writes.
            cipher.init(Cipher.DECRYPT_MODE, appKey(context), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A different key or altered data fails the GCM tag check and lands here, so the
            // caller gets the default instead of an exception.
            Logger.error(e);
            return defaultValue;
        }
    }

    // ---- bookmarks and history

    public static List<Bookmark> loadBookmarks() {
        List<Bookmark> bookmarks = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs().getString(BOOKMARKS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                bookmarks.add(new Bookmark(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // As with profiles, one bad entry stops reading, and the bookmarks read before it are
            // returned.
            Logger.error(e);
        }
        return bookmarks;
    }

    public static void saveBookmarks(List<Bookmark> bookmarks) {
        JSONArray array = new JSONArray();
        try {
            for (Bookmark b : bookmarks) {
                array.put(b.toJson());
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        prefs().edit().putString(BOOKMARKS, array.toString()).apply();
    }

    public static void saveBookmark(String label, String url, String iconPath) {
        List<Bookmark> bookmarks = loadBookmarks();
        // Duplicates are not checked: saving the same label and URL twice stores two bookmarks.
        bookmarks.add(new Bookmark(label, url, iconPath));
        saveBookmarks(bookmarks);
    }

    public static void saveHistoryElement(HistoryElement element) {
        try {
            JSONArray array = new JSONArray(prefs().getString(HISTORY, "[]"));
            // Each element is appended to the stored array, and this method never trims it.
            array.put(element.toJson());
            prefs().edit().putString(HISTORY, array.toString()).apply();
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    public static List<HistoryElement> loadHistory() {
        List<HistoryElement> history = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs().getString(HISTORY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                history.add(new HistoryElement(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        return history;
    }

    // ---- flags

    public static boolean getShouldConfigure() {
        // Defaults differ per flag: should-configure, first-time and tutorial start true and the
        // others false, so a fresh install takes the first-run paths.
        return prefs().getBoolean(SHOULD_CONFIGURE, true);
    }

    public static void setShouldConfigure(boolean value) {
        prefs().edit().putBoolean(SHOULD_CONFIGURE, value).apply();
    }

    public static boolean isFirstTime() {
        return prefs().getBoolean(FIRST_TIME, true);
    }

    public static void setFirstTime(boolean value) {
        prefs().edit().putBoolean(FIRST_TIME, value).apply();
    }

    public static boolean isUpdated() {
        return prefs().getBoolean(UPDATED, false);
    }

    public static void setUpdated(boolean value) {
        prefs().edit().putBoolean(UPDATED, value).apply();
    }

    public static boolean getToggleStatusFindMeYourSmartphone() {
        return prefs().getBoolean(FIND_ME, false);
    }

    public static void setToggleStatusFindMeYourSmartphone(boolean value) {
        prefs().edit().putBoolean(FIND_ME, value).apply();
    }

    public static boolean isGraphicSignatureRequested() {
        return prefs().getBoolean(GRAPHIC_SIGNATURE, false);
    }

    public static void setGraphicSignatureRequested(boolean value) {
        prefs().edit().putBoolean(GRAPHIC_SIGNATURE, value).apply();
    }

    public static boolean tutorialIsToBeShown() {
        return prefs().getBoolean(TUTORIAL, true);
    }

    public static void setTutorialIsToBeShown(boolean value) {
        prefs().edit().putBoolean(TUTORIAL, value).apply();
    }

    public static String getLanguage(String defaultValue) {
        // Returns the caller's default when no language has been stored.
        return prefs().getString(LANGUAGE, defaultValue);
    }

    // ---- session

    public static void updateLastSeen() {
        // Stores wall-clock milliseconds, which lastSeenIsExpired compares against.
        prefs().edit().putLong(LAST_SEEN, System.currentTimeMillis()).apply();
    }

    /** True when the app was last seen longer ago than the configured limit. */
    public static boolean lastSeenIsExpired(Context context) {
        long lastSeen = prefs(context).getLong(LAST_SEEN, 0);
        long limit = ConfigurationManager.getLastSeenLimitMinutes(context) * 60_000L;
        // A time never set (0) never counts as expired. Example: a 5-minute limit is 300000 ms;
        // last seen 6 minutes ago gives 360000 ms, which is more, so the session is expired.
        return lastSeen > 0 && System.currentTimeMillis() - lastSeen > limit;
    }

    // ---- DigitalDNA key position

    public static Location getLastLocation() {
        String stored = prefs().getString(LAST_LOCATION, null);
        if (stored == null) return null;
        // The parts come in the order setLastLocation writes them: "45.5,9.2,1000" gives latitude
        // 45.5, longitude 9.2 and time 1000 ms.
        String[] parts = stored.split(",");
        // The rebuilt Location carries only these three values; the provider string just labels
        // it.
        Location location = new Location("ddna_key");
        location.setLatitude(Double.parseDouble(parts[0]));
        location.setLongitude(Double.parseDouble(parts[1]));
        location.setTime(Long.parseLong(parts[2]));
        return location;
    }

    public static void setLastLocation(Location location) {
        // Concatenated doubles always use a dot as the decimal mark, so the comma separator never
        // clashes with the numbers.
        prefs().edit().putString(LAST_LOCATION,
                location.getLatitude() + "," + location.getLongitude() + "," + location.getTime()).apply();
    }

    // ---- graphic signature

    public static void setSignatureImageTypeForGraphicSign(SignatureImageType type, Context context) {
        // Stored by enum constant name, so renaming a SignatureImageType constant leaves the
        // stored value matching no constant.
        prefs(context).edit().putString(SIGNATURE_IMAGE_TYPE, type.name()).apply();
    }

    /** Takes the graphic-signature settings (image kind, location shown) from the profile. */
    public static void configureGraphicSignature(Profile profile, Context context) {
        setSignatureImageTypeForGraphicSign(profile.getGraphicSignatureConfig().getSignatureImageType(), context);
        // The location flag goes to PreferencesManager, not to this file's keys.
        PreferencesManager.setGraphicSignatureShowLocation(profile.getGraphicSignatureConfig().getShowLocation());
    }

    public static Bitmap getBitmapFromAssetsFile(Context context, String fileName) {
        // try-with-resources closes the asset stream after decoding. A missing asset gives null,
        // and decodeStream also returns null for data it cannot decode.
        try (InputStream in = context.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
