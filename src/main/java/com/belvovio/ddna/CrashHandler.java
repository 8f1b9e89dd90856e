package com.belvovio.ddna;

import com.belvovio.ddna.core.Logger;

/**
 * Records exceptions the app catches and carries on from.
 */
public final class CrashHandler {

    private CrashHandler() {
    }

    public static void logException(Exception e) {
        // Only the class and the message are logged; the stack trace is dropped.
        Logger.error("CrashHandler", e.getClass().getName() + ": " + e.getMessage());
    }
}
