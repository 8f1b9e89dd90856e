package com.belvovio.ddna.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.controller.BluetoothScanner;

import org.robolectric.Robolectric;

/**
 * The app as the tests run it (robolectric.properties): Android creates the scanner service that a
 * screen binds, Robolectric answers bindService only for a service it is given, so the app's
 * BluetoothScanner is given here.
 */
public class TestBit4Application extends Bit4Application {

    /**
     * Public so tests can reach the same scanner instance that screens bind to.
     */
    public BluetoothScanner scanner;

    @Override
    public void onCreate() {
        super.onCreate();
        // setupService creates the service and runs its onCreate before its binder is handed out.
        scanner = Robolectric.setupService(BluetoothScanner.class);
        // Any bind to BluetoothScanner now receives this service's binder, so screens and tests
        // share one scanner.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, BluetoothScanner.class), scanner.onBind(null));
    }
}
