package com.belvovio.ble;

/**
 * Stand-in for the Bluetooth reader library: init only records the key it is given.
 */
public final class BTReaderNG {

    private static byte[] apiKey;

    private BTReaderNG() {
    }

    public static void init(byte[] key) {
        apiKey = key.clone();
    }
}
