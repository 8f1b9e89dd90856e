package com.belvovio.ddna.view.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.testsupport.Token;
import com.belvovio.digitsign.Utils;
import com.belvovio.standin.CloudAccountHandler;
import com.belvovio.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.MessageDigest;
import java.security.Signature;

/** AuthActivity started for result (signing), as FileSignerActivity and HomeActivity start it. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        PrefUtils.removeAllProfiles();
    }

    private AuthActivity start() {
        return start(new Intent(app, AuthActivity.class));
    }

    private AuthActivity start(Intent intent) {
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, intent);
        // The caller must be set on the unbuilt activity before setup() runs its creation, so the
        // screen sees it as if started with startActivityForResult.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, HomeActivity.class));
        return controller.setup().get();
    }

    private static AuthActivity submit(AuthActivity auth, String pin) throws InterruptedException {
        ((TextView) auth.findViewById(R.id.pin)).setText(pin);
        auth.findViewById(R.id.submit_pin).performClick();
        Token.await(() -> true);
        return auth;
    }

    private static Profile result(AuthActivity auth) {
        // 666 is the code these tests expect on success; finishing confirms the screen closed with
        // its result.
        assertEquals(666, shadowOf(auth).getResultCode());
        assertTrue(auth.isFinishing());
        return (Profile) shadowOf(auth).getResultIntent().getSerializableExtra(AuthActivity.PROFILE);
    }

    private static RemoteProfile cloud(String name) throws Exception {
        RemoteProfile profile = new RemoteProfile(name, "cloud-secret");
        profile.reloadCertificates();
        return profile;
    }

    @Test
    public void tokenAndCloudProfilesReturnProfileAndPin() throws Exception {
        PrefUtils.saveProfile(Token.profile());
        Profile token = result(submit(start(), Token.PIN));
        assertEquals(Token.READER, token.getName());
        assertEquals(Token.PIN, token.getPin());

        // Stored profiles are cleared again so the cloud account is the only one offered.
        PrefUtils.removeAllProfiles();
        PrefUtils.saveProfile(cloud("mario.rossi"));
        Profile remote = result(submit(start(), "123456"));
        assertEquals("mario.rossi", remote.getName());
        assertEquals("123456", remote.getPin());
    }

    @Test
    public void aProfileHandedInWithNoMethodIsSignedWithItsPin() throws Exception {
        Profile token = Token.profile();
        // With no auth method set, the handed-in profile must still be signed in with the typed
        // PIN.
        token.setAuthMethod(null);
        // The profile travels as an extra under the key DigitalDNA-.
        AuthActivity auth = start(new Intent(app, AuthActivity.class).putExtra("DigitalDNA-", token));
        assertEquals(Token.PIN, result(submit(auth, Token.PIN)).getPin());
    }

    @Test
    public void emptyPinAndMissingCertificateAreRefused() throws Exception {
        PrefUtils.saveProfile(Token.profile());
        AuthActivity auth = submit(start(), "");
        // An empty PIN starts a message screen and must not set the success result code.
        assertEquals(app.getString(R.string.pin_required), shadowOf(auth).getNextStartedActivity().getStringExtra("MESSAGE"));
        assertNotEquals(666, shadowOf(auth).getResultCode());

        // The token profile from above stays stored; a remote profile whose certificates were
        // never loaded is added.
        PrefUtils.saveProfile(new RemoteProfile("a.cloud.without.certificates", "x"));
        auth = start();
        ((Spinner) auth.findViewById(R.id.spinner)).setSelection(0);
        // With position 0 selected, a well-formed PIN must still end in the certificate-not-found
        // message.
        submit(auth, "123456");
        assertEquals(app.getString(R.string.DigitalSignatureCertificateNotFound), shadowOf(auth).getNextStartedActivity().getStringExtra("MESSAGE"));
    }

    @Test
    public void fingerprintSubmitsThePin() throws Exception {
        // Fingerprint use needs the permission, detected hardware and an enrolled fingerprint; the
        // touch_pin method is set on the token profile below.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        Profile token = Token.profile();
        token.setAuthMethod("touch_pin");
        PrefUtils.saveProfile(token);

        AuthActivity auth = submit(start(), Token.PIN);
        // Submitting the PIN must first show the fingerprint dialog; the result only comes after
        // the shadow reports a successful scan.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        fingerprints.authenticationSucceeds();
        Token.await(() -> true);
        assertEquals(Token.PIN, result(auth).getPin());
    }

    @Test
    public void cloudProfileWithOtpAsksTheSmsCodeAndSignsWithIt() throws Exception {
        Profile token = Token.profile();
        PrefUtils.saveProfile(token);
        // The token profile is made current, so the OTP-enabled cloud profile has to be picked
        // from the spinner by equality.
        PrefUtils.setCurrentProfile(token);
        RemoteProfile lucia = cloud("lucia.otp");
        lucia.setHasOtpEnabled(true);
        PrefUtils.saveProfile(lucia);

        AuthActivity auth = start();
        Spinner spinner = auth.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) if (lucia.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        submit(auth, "123456");
        // The SMS code dialog appears after the PIN is submitted, so the test polls for a dialog
        // holding the OTP field.
        Token.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextEnterOtp) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextEnterOtp)).setText(CloudAccountHandler.lastOtp("lucia.otp"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Token.await(() -> true);

        Profile signer = result(auth);
        // The buffer is a fixed 19-byte prefix followed by the 32-byte SHA-256 of the text: 19 +
        // 32 = 51 bytes.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes());
        byte[] digestInfo = new byte[51];
        System.arraycopy(new byte[]{0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20}, 0, digestInfo, 0, 19);
        System.arraycopy(hash, 0, digestInfo, 19, 32);
        // The profile handed back by the screen must be able to sign on its own; the test requires
        // return code 0.
        Utils.SignCallbackResult signed = signer.signBuffer(digestInfo, "tx".getBytes());
        assertEquals(0, signed.getReturnCode());
        // A standard SHA256withRSA check over the original text, against the profile's signing
        // certificate, must accept the signature made over the prepared buffer.
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(signer.getSignCertificate().getX509Certificate());
        verify.update("document".getBytes());
        assertTrue(verify.verify(signed.getSignature()));
    }
}
