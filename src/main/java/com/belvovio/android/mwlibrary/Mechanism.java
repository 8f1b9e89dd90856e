/*
 * Mechanism selector passed to the Init calls of Pkcs11_JNA, built with a null parameter pointer
 * and zero parameter length.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * CK_MECHANISM (without parameters).
 */
@Structure.FieldOrder({"mechanism", "pParameter", "ulParameterLen"})
public class Mechanism extends Structure {

    public NativeLong mechanism;
    public Pointer pParameter;
    // A zero length matches the null pParameter that the constructor leaves.
    public NativeLong ulParameterLen = new NativeLong(0);

    public Mechanism(long mechanism) {
        this.mechanism = new NativeLong(mechanism);
    }
}
