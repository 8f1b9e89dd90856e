/*
 * JNA mirror of the structure C_GetInfo fills in place, with its fields laid out in the declared
 * order.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/**
 * CK_INFO.
 */
@Structure.FieldOrder({"cryptokiVersion", "manufacturerID", "flags", "libraryDescription", "libraryVersion"})
public class CryptokiInfo extends Structure {
    // The array lengths set the native field sizes, so changing one shifts every later field.
    public byte[] cryptokiVersion = new byte[2];
    public byte[] manufacturerID = new byte[32];
    public NativeLong flags;
    public byte[] libraryDescription = new byte[32];
    public byte[] libraryVersion = new byte[2];
}
