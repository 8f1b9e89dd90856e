package com.belvovio.android.mwlibrary;

import com.sun.jna.ptr.NativeLongByReference;

/**
 * A CK_ULONG the native side writes (CK_ULONG_PTR).
 */
public class LongRef extends NativeLongByReference {

    /**
     * The written CK_ULONG, widened to a Java long.
     */
    public long value() {
        return getValue().longValue();
    }
}
