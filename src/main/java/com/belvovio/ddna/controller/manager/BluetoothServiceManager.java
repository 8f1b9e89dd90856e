package com.belvovio.ddna.controller.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.belvovio.ble.DigitalDNAKey;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.model.DeviceConfiguration;
import com.google.gson.Gson;

/**
 * Starts and stops the scanner service and its scan, and talks to the bonded DigitalDNA key:
 * find-me and its configuration.
 */
public class BluetoothServiceManager {

    private static BluetoothServiceManager instance;

    private final Gson gson = new Gson();

    /**
     * A lazy singleton; synchronized so that two threads cannot create two instances.
     */
    public static synchronized BluetoothServiceManager getInstance() {
        if (instance == null) instance = new BluetoothServiceManager();
        return instance;
    }

    private Intent scannerIntent(Context context, String action) {
        return new Intent(context, BluetoothScanner.class).setAction(action);
    }

    /**
     * With no action the service only starts; the scan is started by a separate call.
     */
    public void startService(Context context) {
        context.startService(scannerIntent(context, null));
    }

    public void stopService(Context context) {
        context.stopService(scannerIntent(context, null));
    }

    public void startScan(Context context) {
        context.startService(scannerIntent(context, Constants.BLUETOOTH_START_SCAN_ACTION));
    }

    /**
     * Stopping the scan is a command to the running service, so it goes through startService, not
     * stopService.
     */
    public void stopScan(Context context) {
        context.startService(scannerIntent(context, Constants.BLUETOOTH_STOP_SCAN_ACTION));
    }

    /** The DigitalDNA key bonded with this phone, or null. */
    public BluetoothDevice getBondedDevice() {
        // The default adapter is null on devices without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter == null || adapter.getBondedDevices() == null) return null;
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // The first bonded device whose name marks it as a key is returned.
                if (BluetoothScanner.isKey(BluetoothScanner.deviceName(device))) return device;
            }
        } catch (SecurityException e) {
            // Without Bluetooth permission, reading the bonded devices throws; that counts as no
            // key.
            return null;
        }
        return null;
    }

    /** The phone was found: the ringing started by the key stops. */
    public void notifyPhoneFound(Context context) {
        // setPackage keeps the broadcast inside this app.
        context.sendBroadcast(new Intent(Constants.BLUETOOTH_STOP_PLAYER_ACTION).setPackage(context.getPackageName()));
    }

    /** Makes the bonded key ring; false when there is no key or it does not answer. */
    public boolean findMe() {
        BluetoothDevice device = getBondedDevice();
        // A new connection is made for each call. Without a key, it returns false without
        // connecting.
        return device != null && DigitalDNAKey.connect(device.getAddress()).findMe();
    }

    /** The bonded key's configuration; null without a key. A key never configured has the defaults. */
    public DeviceConfiguration readConfiguration() {
        BluetoothDevice device = getBondedDevice();
        if (device == null) return null;
        String json = DigitalDNAKey.connect(device.getAddress()).readConfiguration();
        // A null answer gives a default configuration, so null from this method means only that no
        // key is bonded.
        return json == null ? new DeviceConfiguration() : gson.fromJson(json, DeviceConfiguration.class);
    }

    /** Writes the configuration to the bonded key; false without a key. */
    public boolean writeConfiguration(DeviceConfiguration configuration) {
        BluetoothDevice device = getBondedDevice();
        if (device == null) return false;
        // Returns true whenever a bonded key exists.
        DigitalDNAKey.connect(device.getAddress()).writeConfiguration(gson.toJson(configuration));
        return true;
    }
}
