/*
 * Runs HomeActivity through a trip to the background and back in Robolectric to check the
 * last-seen limit, and checks the rooted-device dialog. awayAndBack waits for the stop to record a
 * time, moves the stored last_seen back by some minutes and restarts the screen. login then drains
 * what the screen started and picks out the single login request. One test goes past the limit and
 * follows the login screen from a wrong password to the right one, one stays inside the limit, and
 * one compares a plain build with one tagged test-keys.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.testsupport.Token;
import com.belvovio.ddna.view.ProfileAuthenticationActivity;
import com.belvovio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The session expiry (last-seen limit) and the root check. */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A task screen (home) goes to the background, stays away for the given minutes, comes back. */
    private HomeActivity awayAndBack(int minutes) {
        // what Android does with the manifest's providers before the app starts (Robolectric does not)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // A profile and a cookie exist before the screen opens, so the tests can see whether the
        // return clears them.
        PrefUtils.saveProfile(new RemoteProfile("mario.rossi", "cloud-secret"));
        CookieManager.getInstance().setCookie("https://www.sri.gob.ec", "session=1");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.pause().stop();
        // Runs main-looper work due within two seconds of the stop; the assertion below then
        // checks that the stop wrote last_seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SharedPreferences prefs = app.getSharedPreferences(Constants.DDNA_PREFERENCES, 0);
        long lastSeen = prefs.getLong("last_seen", 0);
        assertTrue(lastSeen > 0);
        // Backdates the stamp as if the app had been away that long, e.g. 31 minutes takes
        // 1,860,000 ms off. The long literal keeps the product in long arithmetic, and commit
        // writes synchronously, so the value is in place before start.
        prefs.edit().putLong("last_seen", lastSeen - minutes * 60_000L).commit();
        // The restart is the return from the background; idle then runs the main-looper work
        // posted meanwhile.
        home.start();
        shadowOf(Looper.getMainLooper()).idle();
        home.stop();
        return home.get();
    }

    /** The one login screen the task screen opened, if any (what it started is used up). */
    private static ShadowActivity.IntentForResult login(HomeActivity home) {
        // Drains every started-for-result intent, and the assertNull fails the test if a second
        // login screen was requested. Null comes back when none was; the plain started intents are
        // drained after it so the queue is left empty.
        ShadowActivity.IntentForResult login = null;
        for (ShadowActivity.IntentForResult s; (s = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            if (ProfileAuthenticationActivity.class.getName().equals(s.intent.getComponent().getClassName())) {
                assertNull(login);
                login = s;
            }
        }
        while (shadowOf(home).getNextStartedActivity() != null) ;
        return login;
    }

    @Test
    public void pastTheLimitCookiesAndProfilesGoAndTheLoginBringsTheAccountBack() throws Exception {
        StandInServer.start();
        // The 31 and 29 minutes used in the two tests sit on either side of the limit.
        HomeActivity home = awayAndBack(31);
        assertTrue(PrefUtils.loadProfiles().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> Constants.INTENT_ACTION_UPDATE_WIDGETS.equals(sent.getAction())));
        assertFalse(CookieManager.getInstance().hasCookies());
        ShadowActivity.IntentForResult started = login(home);
        // The login screen must be started for a result with request code 1002, and the task
        // screen must finish behind it.
        assertEquals(1002, started.requestCode);
        assertTrue(home.isFinishing());

        ProfileAuthenticationActivity login = Robolectric.buildActivity(ProfileAuthenticationActivity.class,
                started.intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("mario.rossi");
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // A wrong password starts a screen whose MESSAGE extra is the invalid-credentials text,
        // and no profile is saved.
        Token.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.invalid_credentials),
                shadowOf(login).getNextStartedActivity().getStringExtra("MESSAGE"));
        assertTrue(PrefUtils.loadProfiles().isEmpty());

        ((EditText) login.findViewById(R.id.login_password)).setText("cloud-secret");
        login.findViewById(R.id.login_button).performClick();
        // The right password makes the login screen finish with the account saved again, now with
        // certificates, and start the task screen anew.
        Token.await(login::isFinishing);
        Profile profile = PrefUtils.loadProfiles().get(0);
        assertEquals("mario.rossi", profile.getName());
        assertFalse(profile.getCertificates().isEmpty());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void insideTheLimitNothingIsCleared() {
        // Just inside the limit, the profile, the cookie and the task screen all stay, and no
        // login is requested.
        HomeActivity home = awayAndBack(29);
        assertEquals(1, PrefUtils.loadProfiles().size());
        assertTrue(CookieManager.getInstance().hasCookies());
        assertNull(login(home));
        assertFalse(home.isFinishing());
    }

    private AlertDialog rootedDialog() {
        // Returns the first AlertDialog shown so far in the test whose title is the rooted-device
        // error text, or null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && app.getString(R.string.rooted_device_error_title)
                    .equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void aRootedDeviceGetsTheBlockingDialogAndACleanOneNone() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // This check runs before the tags change, so null means the plain build showed no such
        // dialog.
        assertNull(rootedDialog());

        // With the build tagged test-keys, the dialog must show and must not be cancelable, so
        // back cannot dismiss it.
        ShadowBuild.setTags("test-keys");
        Robolectric.buildActivity(HomeActivity.class).setup();
        AlertDialog dialog = rootedDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
