/*
 * Tests ProfileChangePINActivity and ProfileUnlockPINActivity against the token from Token and
 * against accounts on the local server. run fills the first field (old PIN or PUK) and the new PIN
 * twice, presses unlockPIN, waits for the next started screen and returns its "MESSAGE" extra.
 * Both the token and the server accounts keep their PINs across tests, so every test puts them
 * back in a finally block.
 */
package com.belvovio.ddna.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.testsupport.Token;
import com.belvovio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PIN change and unlock screens, as ProfileActionsActivity starts them. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePinActivitiesTest {

    /**
     * Used to build intents and to read the expected message strings.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /** Fills the three fields, presses the button and returns the message shown. */
    private String run(Class<? extends Activity> screen, Profile profile, int firstField, String first, String newPin) throws Exception {
        // Builds the screen for this profile via the "SELECTED_PROFILE" extra, then hands it to
        // the activity overload.
        return run(Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("SELECTED_PROFILE", profile)).setup().get(), firstField, first, newPin);
    }

    /**
     * Works on an activity that is already built, such as one created from the intent
     * ProfileActionsActivity started.
     */
    private static String run(Activity activity, int firstField, String first, String newPin) throws Exception {
        ((TextView) activity.findViewById(firstField)).setText(first);
        ((TextView) activity.findViewById(R.id.new_pin)).setText(newPin);
        ((TextView) activity.findViewById(R.id.renew_pin)).setText(newPin);
        // The button must be enabled once the three fields are set; otherwise the click below
        // would do nothing and the wait would not end.
        assertTrue(activity.findViewById(R.id.unlockPIN).isEnabled());
        activity.findViewById(R.id.unlockPIN).performClick();
        // The PIN operation finishes asynchronously; the started message screen is the sign that
        // it is done.
        Token.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getStringExtra("MESSAGE");
    }

    @Test
    public void tokenPinIsChangedOnlyWithTheRightOldPin() throws Exception {
        Profile token = Token.profile();
        try {
            // Changing with the right old PIN reports change_pin_ok.
            assertEquals(app.getString(R.string.change_pin_ok), run(ProfileChangePINActivity.class, token, R.id.old_pin, Token.PIN, "11223344"));
            assertTrue(Token.pinWorks("11223344"));
            // After the change, only the new PIN is accepted by the token.
            assertFalse(Token.pinWorks(Token.PIN));
            // Repeating with Token.PIN, which is now the old PIN, is refused and leaves the new
            // PIN in place.
            assertEquals(app.getString(R.string.pin_incorrect), run(ProfileChangePINActivity.class, token, R.id.old_pin, Token.PIN, "55667788"));
            assertTrue(Token.pinWorks("11223344"));
        } finally {
            // Resetting with the PUK back to Token.PIN restores the token for other tests, whether
            // or not the assertions passed.
            CryptokiProvider.getInstance().unlockPin(app, Token.PUK, Token.PIN);
        }
    }

    @Test
    public void tokenPinIsUnlockedWithThePuk() throws Exception {
        try {
            // The PUK replaces the PIN with 55667788, and the former PIN stops working.
            assertEquals(app.getString(R.string.unlock_pin_ok), run(ProfileUnlockPINActivity.class, Token.profile(), R.id.puk_input, Token.PUK, "55667788"));
            assertTrue(Token.pinWorks("55667788"));
            assertFalse(Token.pinWorks(Token.PIN));
        } finally {
            CryptokiProvider.getInstance().unlockPin(app, Token.PUK, Token.PIN);
        }
    }

    @Test
    public void cloudPinIsChangedAndUnlocked() throws Exception {
        // The cloud profiles talk to the local server, so it must be running before any screen is
        // built.
        StandInServer.start();
        RemoteProfile cloud = new RemoteProfile("mario.rossi", "cloud-secret");
        RemoteProfile noWebUnlock = new RemoteProfile("carla.puk", "cloud-secret");
        try {
            // The first change, from 123456 to 777888, succeeds.
            assertEquals(app.getString(R.string.change_pin_ok), run(ProfileChangePINActivity.class, cloud, R.id.old_pin, "123456", "777888"));
            // The second run still gives 123456 as the old PIN, which is wrong after the first
            // change, so it reports pin_incorrect.
            assertEquals(app.getString(R.string.pin_incorrect), run(ProfileChangePINActivity.class, cloud, R.id.old_pin, "123456", "999000"));

            // Profile -> Unlock PIN: the account has no web unlock, so the PUK screen opens
            PrefUtils.saveProfile(noWebUnlock);
            // This account is opened through ProfileActionsActivity, so the check covers which
            // unlock screen that activity chooses.
            Intent intent = new Intent(app, ProfileActionsActivity.class).putExtra("SELECTED_PROFILE", noWebUnlock);
            ProfileActionsActivity actions = Robolectric.buildActivity(ProfileActionsActivity.class, intent).setup().get();
            // The activity's choice of screen completes asynchronously, so the test waits until a
            // start is recorded.
            actions.findViewById(R.id.UnlockPIN).performClick();
            Token.await(() -> shadowOf(actions).peekNextStartedActivity() != null);
            Intent unlock = shadowOf(actions).getNextStartedActivity();
            // The started screen must be the PUK unlock screen.
            assertEquals(ProfileUnlockPINActivity.class.getName(), unlock.getComponent().getClassName());
            // The PUK 654321 sets the PIN to 135790 on the screen the activity started.
            assertEquals(app.getString(R.string.unlock_pin_ok),
                    run(Robolectric.buildActivity(ProfileUnlockPINActivity.class, unlock).setup().get(), R.id.puk_input, "654321", "135790"));
            noWebUnlock.setPin("135790");
            // Signing with the new PIN returns code 0, so the unlock reached the server account.
            assertEquals(0, noWebUnlock.signBuffer("data".getBytes(), "tx".getBytes()).getReturnCode());
        } finally {
            // the stand-in's accounts are shared by the other classes: their PINs go back whatever happened here
            cloud.unlockPin("654321", "123456");
            // Both accounts go back to PIN 123456 via PUK 654321.
            noWebUnlock.unlockPin("654321", "123456");
        }
    }
}
