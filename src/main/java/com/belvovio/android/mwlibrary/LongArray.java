package com.belvovio.android.mwlibrary;

import com.sun.jna.Memory;
import com.sun.jna.PointerType;

/**
 * A CK_ULONG array in native memory (8 bytes an element), filled from a Java array.
 */
public class LongArray extends PointerType {

    /** For JNA, which makes a default instance of each native type. */
    public LongArray() {
    }

    public LongArray(long[] values) {
        // At least one element is allocated, so an empty array still gives a valid pointer.
        Memory memory = new Memory(8L * Math.max(1, values.length));
        for (int i = 0; i < values.length; i++) memory.setLong(8L * i, values[i]);
        setPointer(memory);
    }
}
