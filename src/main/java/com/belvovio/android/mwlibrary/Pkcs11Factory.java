package com.belvovio.android.mwlibrary;

import android.content.Context;

/**
 * Gives the process's one {@link StandardPkcs11}, bound on first use (the library stays bound; the
 * context is the caller's application).
 */
public final class Pkcs11Factory {

    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static StandardPkcs11 instance;

    private Pkcs11Factory() {
    }

    public static synchronized StandardPkcs11 getInstance(Context context) throws Pkcs11Exception {
        // Later calls keep the bound instance and only swap in the newest application context.
        if (instance == null) instance = new StandardPkcs11.Builder(context.getApplicationContext()).build();
        else instance.context = context.getApplicationContext();
        return instance;
    }
}
