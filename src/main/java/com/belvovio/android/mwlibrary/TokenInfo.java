/*
 * Structure that C_GetTokenInfo fills with the token's identity, capability flags, session and PIN
 * limits, memory counters, versions and clock, in the annotated order.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/**
 * CK_TOKEN_INFO.
 */
@Structure.FieldOrder({"label", "manufacturerID", "model", "serialNumber", "flags", "ulMaxSessionCount",
        "ulSessionCount", "ulMaxRwSessionCount", "ulRwSessionCount", "ulMaxPinLen", "ulMinPinLen",
        "ulTotalPublicMemory", "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory",
        "hardwareVersion", "firmwareVersion", "utcTime"})
public class TokenInfo extends Structure {
    // The label, manufacturer, model and serial fields are fixed-length and blank-padded, not
    // NUL-terminated, so trim them before showing them.
    public byte[] label = new byte[32];
    public byte[] manufacturerID = new byte[32];
    public byte[] model = new byte[16];
    public byte[] serialNumber = new byte[16];
    // All the counters from here on are native-width unsigned longs; on a 64-bit runtime each
    // takes 8 bytes.
    public NativeLong flags;
    public NativeLong ulMaxSessionCount;
    public NativeLong ulSessionCount;
    public NativeLong ulMaxRwSessionCount;
    public NativeLong ulRwSessionCount;
    public NativeLong ulMaxPinLen;
    public NativeLong ulMinPinLen;
    public NativeLong ulTotalPublicMemory;
    public NativeLong ulFreePublicMemory;
    public NativeLong ulTotalPrivateMemory;
    public NativeLong ulFreePrivateMemory;
    public byte[] hardwareVersion = new byte[2];
    public byte[] firmwareVersion = new byte[2];
    // The clock text holds 16 characters and is meaningful only when the token reports having a
    // clock.
    public byte[] utcTime = new byte[16];
}
