package com.belvovio.ddna.view.resetpin;

import static com.belvovio.ddna.testsupport.Token.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.ProfileActionsActivity;
import com.belvovio.ddna.view.ShowMessageActivity;
import com.belvovio.standin.ResetPinHandler;
import com.belvovio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Web unlock, the OTP sent, a wrong OTP refused, the PIN reset with the right one. */
@RunWith(RobolectricTestRunner.class)
public class ResetPinActivityTest {

    /**
     * Polls until the activity starts the requested screen; intents for other screens are taken
     * off the queue and dropped, and each intent is expected to name a component.
     */
    private static Intent next(Activity activity, Class<?> screen) throws InterruptedException {
        AtomicReference<Intent> found = new AtomicReference<>();
        await(() -> {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(screen.getName())) found.set(intent);
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * The new PIN is typed twice, in its field and in the confirmation, before the unlock button
     * is clicked.
     */
    private static Intent submit(ResetPinActivity screen, String otp, String pin) throws InterruptedException {
        ((TextView) screen.findViewById(R.id.otp_input)).setText(otp);
        ((TextView) screen.findViewById(R.id.new_pin_input)).setText(pin);
        ((TextView) screen.findViewById(R.id.renew_pin_input)).setText(pin);
        screen.findViewById(R.id.unlockPIN).performClick();
        return next(screen, ShowMessageActivity.class);
    }

    @Test
    public void resetsThePinWithTheOtpAndTheNewPinSigns() throws Exception {
        StandInServer.start();
        RemoteProfile profile = new RemoteProfile("mario.rossi", "cloud-secret");
        PrefUtils.saveProfile(profile);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActionsActivity.class)
                .putExtra("SELECTED_PROFILE", profile);
        ProfileActionsActivity actions = Robolectric.buildActivity(ProfileActionsActivity.class, intent).setup().get();

        actions.findViewById(R.id.UnlockPIN).performClick();
        Intent reset = next(actions, ResetPinActivity.class);
        // The profile read back from storage must now have web unlock set.
        assertEquals(Boolean.TRUE, PrefUtils.loadProfiles().get(0).getWebUnlock());
        ResetPinActivity screen = Robolectric.buildActivity(ResetPinActivity.class, reset).setup().get();
        try {
            Intent refused = submit(screen, "wrong", "246810");
            assertTrue(refused.getBooleanExtra("ERROR", false));
            assertEquals("The OTP is not valid", refused.getStringExtra("MESSAGE"));

            Intent done = submit(screen, ResetPinHandler.lastOtp("mario.rossi"), "246810");
            assertEquals("The PIN has been reset", done.getStringExtra("MESSAGE"));
            // Success must also finish the reset screen.
            await(screen::isFinishing);
            profile.setPin("246810");
            assertEquals(0, profile.signBuffer("data".getBytes(), "tx".getBytes()).getReturnCode());
        } finally {
            // the stand-in's account is shared by the other classes: its PIN goes back whatever happened here
            profile.unlockPin("654321", "123456");
        }
    }
}
