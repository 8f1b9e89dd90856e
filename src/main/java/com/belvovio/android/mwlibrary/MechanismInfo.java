/*
 * Structure that C_GetMechanismInfo fills with a mechanism's key-size range and flags, in the
 * annotated field order.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/**
 * CK_MECHANISM_INFO.
 */
@Structure.FieldOrder({"ulMinKeySize", "ulMaxKeySize", "flags"})
public class MechanismInfo extends Structure {
    public NativeLong ulMinKeySize;
    public NativeLong ulMaxKeySize;
    public NativeLong flags;
}
