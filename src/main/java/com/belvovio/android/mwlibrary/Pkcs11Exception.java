package com.belvovio.android.mwlibrary;

/**
 * The PKCS#11 middleware could not be bound or used.
 */
public class Pkcs11Exception extends Exception {

    /**
     * The cause keeps the underlying link or argument error.
     */
    public Pkcs11Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
