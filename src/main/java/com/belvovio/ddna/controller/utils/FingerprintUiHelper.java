/*
 * Runs a fingerprint scan through FingerprintManager, shows its progress in an icon and a status
 * text, and passes the outcome to a Callback. startListening starts a scan with a fresh
 * CancellationSignal, stopListening cancels it, and the framework calls the overrides below. A
 * rejected finger only vibrates and changes the text while the scan goes on; success, or any error
 * other than a cancel, reaches the callback.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.R;

/**
 * Listens for a fingerprint while the fingerprint dialog shows, and tells the dialog's views and
 * the callback how it went.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticated();

        void onError();
    }

    private final FingerprintManager manager;
    private final Vibrator vibrator;
    private final ImageView icon;
    private final TextView status;
    private final Callback callback;
    private CancellationSignal cancellation;

    public FingerprintUiHelper(FingerprintManager manager, Vibrator vibrator, ImageView icon, TextView status, Callback callback) {
        this.manager = manager;
        this.vibrator = vibrator;
        this.icon = icon;
        this.status = status;
        this.callback = callback;
    }

    @SuppressWarnings("MissingPermission")
    public void startListening(Context context) {
        // With no manager, no sensor or no enrolled finger it returns without scanning or touching
        // the text, and the callback is never called.
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) return;
        cancellation = new CancellationSignal();
        status.setText(context.getString(R.string.fingerprint_hint));
        manager.authenticate(null, cancellation, 0, this, null);
    }

    public void stopListening() {
        if (cancellation != null) {
            cancellation.cancel();
            // Dropping the signal makes a repeated stopListening do nothing.
            cancellation = null;
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        cancellation = null;
        icon.setActivated(true);
        status.setText(R.string.fingerprint_success);
        callback.onAuthenticated();
    }

    @Override
    public void onAuthenticationFailed() {
        if (vibrator != null) vibrator.vibrate(200);
        status.setText(R.string.fingerprint_not_recognized);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence message) {
        // A cancel is what stopListening causes, so it is neither shown nor reported as an error.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) return;
        status.setText(message);
        callback.onError();
    }
}
