package com.belvovio.ble;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the DigitalDNA key device: one key per Bluetooth address, which keeps the
 * configuration last written to it and rings when asked to (find-me).
 */
public final class DigitalDNAKey {

    private static final Map<String, DigitalDNAKey> KEYS = new HashMap<>();

    private String configuration;
    private int rings;

    private DigitalDNAKey() {
    }

    public static synchronized DigitalDNAKey connect(String address) {
        DigitalDNAKey key = KEYS.get(address);
        if (key == null) {
            key = new DigitalDNAKey();
            KEYS.put(address, key);
        }
        return key;
    }

    /** The configuration written last, null on a key never configured. */
    public synchronized String readConfiguration() {
        return configuration;
    }

    public synchronized void writeConfiguration(String configuration) {
        this.configuration = configuration;
    }

    /** Rings and acknowledges. */
    public synchronized boolean findMe() {
        rings++;
        return true;
    }

    public synchronized int getRings() {
        return rings;
    }
}
