package com.belvovio.ddna.model;

import java.io.Serializable;

/**
 * A Bluetooth device seen by the scanner. Two infos are the same device when their addresses match.
 */
public class BluetoothDeviceInfo implements Serializable {

    private final String name;
    private final String address;
    private final boolean pairing;
    private final boolean disabled;

    public BluetoothDeviceInfo(String name, String address, boolean pairing, boolean disabled) {
        this.name = name;
        this.address = address;
        this.pairing = pairing;
        this.disabled = disabled;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** True while the device is not bonded yet, so it can be paired. */
    public boolean isPairing() {
        return pairing;
    }

    /** True for a device the app cannot use as a reader or key. */
    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Only the address decides identity. A device seen again with another name or pairing state
     * equals the earlier entry and replaces it in sets.
     */
    @Override
    public boolean equals(Object o) {
        // address must not be null, or equals and hashCode throw.
        return o instanceof BluetoothDeviceInfo && address.equals(((BluetoothDeviceInfo) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
