/*
 * Structure that C_GetSlotInfo fills in the annotated order.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/**
 * CK_SLOT_INFO.
 */
@Structure.FieldOrder({"slotDescription", "manufacturerID", "flags", "hardwareVersion", "firmwareVersion"})
public class SlotInfo extends Structure {
    // The text fields are blank-padded rather than NUL-terminated, and their array lengths fix the
    // native layout.
    public byte[] slotDescription = new byte[64];
    public byte[] manufacturerID = new byte[32];
    public NativeLong flags;
    public byte[] hardwareVersion = new byte[2];
    public byte[] firmwareVersion = new byte[2];
}
