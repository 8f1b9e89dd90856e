package com.belvovio.android.scardlibrary;

import android.content.Context;

/**
 * Stand-in for the smart-card reader library's set-up: it takes the app context and the reader
 * adapter classes the app offers (none here, the token is reached through PKCS#11 only).
 */
public final class Configuration {

    private Configuration() {
    }

    public static void initialize(Context appContext, Class[] readerAdapters) {
    }
}
