package com.belvovio.android.mwlibrary;

import com.sun.jna.Callback;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * CK_NOTIFY: the token's session events.
 */
public interface NotifyCallback extends Callback {
    /**
     * C_OpenSession takes this callback; the value it returns goes back to the native caller.
     */
    NativeLong invoke(NativeLong hSession, NativeLong event, Pointer pApplication);
}
