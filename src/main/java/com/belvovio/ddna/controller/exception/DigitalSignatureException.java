package com.belvovio.ddna.controller.exception;

import android.content.Context;

import com.belvovio.ddna.R;

/**
 * A signature or authentication could not be made; the message is read from the resources.
 */
public class DigitalSignatureException extends Exception {

    /**
     * This is a string resource id, meant to be passed as messageId. The text is read once, when
     * the exception is built.
     */
    public static final int ERROR_CERT_NOT_FOUND = R.string.DigitalSignatureCertificateNotFound;

    public DigitalSignatureException(Context context, int messageId) {
        super(context.getString(messageId));
    }
}
