package com.belvovio.ddna.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.model.DeviceProfile;

import java.util.function.BooleanSupplier;

/** The SoftHSM2 token of the build (stubs/token/setup.sh) and a wait for the app's background work. */
public final class Token {

    public static final String PIN = "12345678";
    public static final String PUK = "87654321";
    public static final String READER = "BIT4IDBT-S1-0001";

    private Token() {
    }

    /** A profile of the token, with its certificate read. */
    public static DeviceProfile profile() throws Exception {
        DeviceProfile profile = new DeviceProfile(READER, "00:11:22:33:44:55");
        profile.reloadCertificates();
        return profile;
    }

    /** Whether the token's user PIN is this one (a login and a signature with the key). */
    public static boolean pinWorks(String pin) throws CryptokiException {
        CryptokiProvider token = CryptokiProvider.getInstance();
        // The PIN is set before signing, because the login that sign performs is what tests it.
        token.setPin(pin);
        try {
            token.sign(ApplicationProvider.getApplicationContext(), new byte[]{1}, new byte[35]);
            return true;
        } catch (CryptokiException e) {
            // 0xA0 is the PKCS#11 code CKR_PIN_INCORRECT. Only that code means "not this PIN"; any
            // other failure is rethrown.
            if (e.getCode() != 0xA0) throw e;
            return false;
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // A 30-second deadline on the wall clock.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Results posted to the main looper are run before each check. The sleep gives
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition met at the last moment
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
