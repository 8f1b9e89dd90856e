/*
 * Turns numeric failure codes into user-facing text and can show that text. Cloud and app codes
 * are ints and go through getMessage with the caller's Context. Token codes are long CKR_* values
 * and go through getErrorMessage, which reads strings from the application context, so
 * CryptokiException can build its message without a Context. showError passes getMessage's text to
 * showErrorMessage, which opens ShowMessageActivity with the text and an error flag.
 */
package com.belvovio.ddna.controller.exception;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.view.ShowMessageActivity;

/**
 * Error codes of the cloud service and of the token (CKR_* values), and the messages shown for them.
 */
public final class ErrorMessage {

    // cloud and app codes (the cloud service answers with 1-5 and 8 in its "err" field)
    public static final int ERROR_GENERIC = 1;
    /**
     * The int and long code sets are kept apart: getMessage matches only the int values and
     * getErrorMessage only the long ones.
     */
    public static final int CLOUD_INVALID_CREDENTIALS = 2;
    public static final int CLOUD_WRONG_PIN = 3;
    public static final int CLOUD_WRONG_PUK = 4;
    public static final int CLOUD_WRONG_OTP = 5;
    public static final int CLOUD_GENERIC_ERROR = 6;
    public static final int CLOUD_SERVER_CONNECTION_SETUP_FAILED = 7;
    public static final int CLOUD_PIN_LOCKED = 8;

    // PKCS#11 return values the app tells apart
    public static final long CKR_PIN_INCORRECT = 0xA0;
    public static final long CKR_PIN_LEN_RANGE = 0xA2;
    public static final long CKR_PIN_LOCKED = 0xA4;
    public static final long CKR_TOKEN_NOT_PRESENT = 0xE0;

    private ErrorMessage() {
    }

    /** The text for a cloud/app error code. */
    public static String getMessage(Context context, int code) {
        // Codes without their own case fall to default and get the generic text formatted with the
        // number. These include ERROR_GENERIC (1), CLOUD_GENERIC_ERROR (6) and unknown values, so
        // code 6 gives cloud_generic_error filled with 6.
        switch (code) {
            case CLOUD_INVALID_CREDENTIALS: return context.getString(R.string.invalid_credentials);
            case CLOUD_WRONG_PIN: return context.getString(R.string.pin_incorrect);
            case CLOUD_WRONG_PUK: return context.getString(R.string.puk_incorrect);
            case CLOUD_WRONG_OTP: return context.getString(R.string.otp_incorrect);
            case CLOUD_PIN_LOCKED: return context.getString(R.string.pin_locked);
            case CLOUD_SERVER_CONNECTION_SETUP_FAILED: return context.getString(R.string.cloud_connection_failed);
            default: return context.getString(R.string.cloud_generic_error, code);
        }
    }

    /** The text for a token (CKR_*) error code. */
    public static String getErrorMessage(Long code) {
        Context context = Bit4Application.getAppContext();
        // The Long is unboxed for each comparison. Any other value gets token_error formatted with
        // the code, for example the -1 that CryptokiProvider uses when the library cannot be
        // loaded.
        if (code == CKR_PIN_INCORRECT) return context.getString(R.string.pin_incorrect);
        if (code == CKR_PIN_LEN_RANGE) return context.getString(R.string.pin_length_wrong);
        if (code == CKR_PIN_LOCKED) return context.getString(R.string.pin_locked);
        if (code == CKR_TOKEN_NOT_PRESENT) return context.getString(R.string.token_not_present);
        return context.getString(R.string.token_error, code);
    }

    public static void showError(Activity activity, int code) {
        showErrorMessage(activity, getMessage(activity, code));
    }

    public static void showErrorMessage(Activity activity, String message) {
        Intent intent = new Intent(activity, ShowMessageActivity.class);
        // The started activity must read the text and the flag under these same extra keys.
        intent.putExtra("ERROR", true);
        intent.putExtra("MESSAGE", message);
        activity.startActivity(intent);
    }
}
