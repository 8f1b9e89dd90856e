/*
 * Checks PrefUtils against the app's preferences file in Robolectric. Saved profiles keep their
 * class, are replaced by name and set the current profile. The encrypted store reads a value back
 * without keeping it as plain text.
 */
package com.belvovio.ddna.controller.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The stored state the jobs rest on: profiles and the encrypted store. */
@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(Constants.DDNA_PREFERENCES, Context.MODE_PRIVATE);

    @Test
    public void profilesComeBackAsTheirOwnKindAndAreReplacedByName() {
        PrefUtils.saveProfile(new RemoteProfile("alice", "secret"));
        // Saving alice again replaces her entry in place, so she stays first with the new password
        // and the list holds two.
        PrefUtils.saveProfile(new RemoteProfile("alice", "changed"));
        PrefUtils.saveProfile(new RemoteProfile("bob", "pw"));

        List<Profile> profiles = PrefUtils.loadProfiles();
        assertEquals(2, profiles.size());
        assertEquals("changed", ((RemoteProfile) profiles.get(0)).getPassword());
        // Presence is decided by name, since bob matches with another password.
        assertTrue(PrefUtils.isProfileAlreadyPresentInList(new RemoteProfile("bob", "x")));

        Profile current = profiles.get(1);
        current.setPin("1234");
        PrefUtils.setCurrentProfile(current);
        assertEquals("1234", PrefUtils.getCurrentProfile().getPin());

        // A second removal finds nothing and returns false, and removing the current profile also
        // clears it.
        assertTrue(PrefUtils.removeProfile(current));
        assertFalse(PrefUtils.removeProfile(current));
        assertNull(PrefUtils.getCurrentProfile());
        assertEquals(1, PrefUtils.loadProfiles().size());
    }

    @Test
    public void encryptedStoreKeepsNoPlainTextAndReadsItBack() {
        PrefUtils.storeEncrypted("LAST_PIN", "12345678", context);
        // Only this preferences file is scanned, and no stored value in it may contain the PIN.
        for (Object stored : prefs.getAll().values()) {
            assertFalse(String.valueOf(stored).contains("12345678"));
        }
        assertEquals("12345678", PrefUtils.getStoredAndDecrypted("LAST_PIN", "", context));
        // A key never stored gives back the default.
        assertEquals("none", PrefUtils.getStoredAndDecrypted("pin", "none", context));
    }
}
