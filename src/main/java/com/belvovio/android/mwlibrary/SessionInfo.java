/*
 * Structure that C_GetSessionInfo fills with slot, state, flags and device error, each
 * native-width and in declared order.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/**
 * CK_SESSION_INFO.
 */
@Structure.FieldOrder({"slotID", "state", "flags", "ulDeviceError"})
public class SessionInfo extends Structure {
    public NativeLong slotID;
    public NativeLong state;
    public NativeLong flags;
    public NativeLong ulDeviceError;
}
