/*
 * Sorts devices by name, ignoring case, and breaks ties by exact address, so two devices with the
 * same name still get a fixed order.
 */
package com.belvovio.ddna.controller;

import java.util.Comparator;

/**
 * Orders discovered devices by name, then by address.
 */
public class DeviceInfoComparator implements Comparator<BluetoothScanner.BluetoothDeviceInfo> {

    @Override
    public int compare(BluetoothScanner.BluetoothDeviceInfo a, BluetoothScanner.BluetoothDeviceInfo b) {
        int byName = a.getName().compareToIgnoreCase(b.getName());
        return byName != 0 ? byName : a.getAddress().compareTo(b.getAddress());
    }
}
