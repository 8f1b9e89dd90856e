/*
 * Registers the static native methods of Pkcs11_JNA against a named library and can unregister
 * them, turning link failures into a checked Pkcs11Exception; subclasses keep the context they
 * were built with.
 */
package com.belvovio.android.mwlibrary;

import android.content.Context;

import com.sun.jna.Native;

/**
 * Base of the PKCS#11 bindings: binds {@link Pkcs11_JNA}'s native methods to a library.
 */
public abstract class Pkcs11Interface {

    protected Context context;

    protected Pkcs11Interface(Context context) {
        this.context = context;
    }

    protected void attach(String libraryName) throws Pkcs11Exception {
        try {
            // Registration is class-wide, so the library serves every caller until detach
            // unregisters it.
            Native.register(Pkcs11_JNA.class, libraryName);
        } catch (UnsatisfiedLinkError | IllegalArgumentException e) {
            throw new Pkcs11Exception("cannot bind " + libraryName, e);
        }
    }

    protected void detach() {
        Native.unregister(Pkcs11_JNA.class);
    }
}
