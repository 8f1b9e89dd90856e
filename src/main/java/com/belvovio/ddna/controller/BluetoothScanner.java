/*
 * Android service that runs classic Bluetooth discovery and keeps a map of the devices seen. A
 * broadcast receiver, registered once by startService, clears the seen set on each scan start and
 * records each found device. At scan end it drops devices the scan did not see again and tells the
 * observers they were lost. While scanning stays on, it starts the next scan at once, which makes
 * discovery continuous. Observers are held statically and are notified on a snapshot copy of the
 * set. When a key's link disconnects, the first cached location from an enabled provider is saved.
 */
package com.belvovio.ddna.controller;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Bound service scanning for Bluetooth devices: it keeps the devices found by the running scan,
 * tells the observers about found and lost devices, and records the phone's last known location
 * when the DigitalDNA key disconnects.
 */
public class BluetoothScanner extends Service {

    /**
     * Log tag shared by every error message in this service.
     */
    private static final String TAG = "BluetoothScanner";

    /** Observers are kept in a sorted set, so two that compare equal count once. */
    public interface BluetoothScannerObserver extends Comparable {
        /**
         * isFound is true for a device reported by the running scan, and false when the device was
         * dropped at scan end.
         */
        void onDeviceDiscovered(Boolean isFound, BluetoothDeviceInfo info);

        void onStartDiscover();

        void onStopDiscover();
    }

    public static class BluetoothDeviceInfo extends com.belvovio.ddna.model.BluetoothDeviceInfo {
        public BluetoothDeviceInfo(BluetoothDevice device) {
            // The third argument is true when the device is not bonded; the fourth is true when
            // its name matches no supported prefix.
            super(deviceName(device), device.getAddress(), device.getBondState() != BluetoothDevice.BOND_BONDED,
                    !isSupported(deviceName(device)));
        }
    }

    public class LocalBinder extends Binder {
        public BluetoothScanner getService() {
            return BluetoothScanner.this;
        }
    }

    /**
     * Static, so observers outlive any one service instance; it is guarded by synchronizing on the
     * set itself. A TreeSet needs every observer to be mutually Comparable, or adding one throws.
     */
    private static final Set<BluetoothScannerObserver> observers = new TreeSet<>();

    private final IBinder binder = new LocalBinder();
    /**
     * Keyed by address, in first-seen order; a device found again replaces its entry but keeps its
     * position.
     */
    private final Map<String, BluetoothDeviceInfo> discovered = new LinkedHashMap<>();
    /**
     * Addresses seen since the last discovery start; lost-device detection at scan end relies on
     * this set.
     */
    private final Set<String> seenInScan = new HashSet<>();
    /**
     * True once the receiver is registered; it prevents a second registration and an unregister
     * that was never matched.
     */
    private boolean started;
    /**
     * The user's wish for continuous scanning; each finished scan restarts discovery while this is
     * true.
     */
    private boolean scanning;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null for the discovery start and finish actions, which carry no device.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Cleared at start, so only this scan's sightings count against the stored
                // devices.
                seenInScan.clear();
                for (BluetoothScannerObserver o : observers()) o.onStartDiscover();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A device not seen again during the scan that just ended is lost.
                for (Iterator<BluetoothDeviceInfo> it = discovered.values().iterator(); it.hasNext(); ) {
                    BluetoothDeviceInfo info = it.next();
                    if (!seenInScan.contains(info.getAddress())) {
                        // Removed through the iterator, because removing from the map while
                        // looping would throw ConcurrentModificationException.
                        it.remove();
                        for (BluetoothScannerObserver o : observers()) o.onDeviceDiscovered(false, info);
                    }
                }
                for (BluetoothScannerObserver o : observers()) o.onStopDiscover();
                // Discovery ends on its own, so restarting here keeps scanning going until the
                // stop action clears the flag.
                if (scanning) startDiscovery();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action) && device != null) {
                BluetoothDeviceInfo info = new BluetoothDeviceInfo(device);
                // Marked seen before being stored, so a device found in this scan survives the
                // check at scan end.
                seenInScan.add(info.getAddress());
                discovered.put(info.getAddress(), info);
                for (BluetoothScannerObserver o : observers()) o.onDeviceDiscovered(true, info);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && device != null
                    && isKey(deviceName(device))) {
                // Only disconnections of devices whose names match a key prefix record the
                // location.
                recordLastLocation();
            }
        }
    };

    public static void addObserver(BluetoothScannerObserver observer) {
        synchronized (observers) {
            // The newest of two equal observers replaces the older one.
            observers.remove(observer);
            observers.add(observer);
        }
    }

    public static void removeObserver(BluetoothScannerObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * Returns a snapshot, so observers can add or remove themselves while being notified and no
     * lock is held during the callbacks.
     */
    private static List<BluetoothScannerObserver> observers() {
        synchronized (observers) {
            return new ArrayList<>(observers);
        }
    }

    /** The name of a device, empty when it is unknown or the permission is missing. */
    public static String deviceName(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name == null ? "" : name;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** True for a DigitalDNA key. */
    public static boolean isKey(String name) {
        // Expects a non-null name; deviceName returns empty rather than null.
        return name.startsWith(Constants.DDNA_KEY) || name.startsWith(Constants.DDNA_KEY2);
    }

    private static boolean isSupported(String name) {
        // A supported device is a key or a device whose name has the second prefix; the rest are
        // built as disabled.
        return isKey(name) || name.startsWith("BIT4IDBT-");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first, so the receiver is registered before discovery begins; a null intent from
        // a sticky restart only registers it.
        startService();
        String action = intent == null ? null : intent.getAction();
        if (Constants.BLUETOOTH_START_SCAN_ACTION.equals(action)) {
            scanning = true;
            startDiscovery();
        } else if (Constants.BLUETOOTH_STOP_SCAN_ACTION.equals(action)) {
            scanning = false;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                // The flag is cleared before cancelling, so the finish broadcast that follows does
                // not restart discovery.
                if (adapter != null) adapter.cancelDiscovery();
            } catch (SecurityException e) {
                Logger.error(TAG, e.toString());
            }
        }
        // Asks the system to recreate the service after it is killed, delivering a null intent.
        return START_STICKY;
    }

    /** Starts listening for the scan's results; later calls do nothing. */
    public void startService() {
        if (started) return;
        started = true;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered on the service context, so onDestroy must unregister it.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        scanning = false;
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the flag check.
        if (started) unregisterReceiver(receiver);
        started = false;
        super.onDestroy();
    }

    private void startDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // Skipped while the adapter is off or already discovering, so a repeated start action
            // does not restart a running scan.
            if (adapter != null && adapter.isEnabled() && !adapter.isDiscovering()) adapter.startDiscovery();
        } catch (SecurityException e) {
            Logger.error(TAG, e.toString());
        }
    }

    private void recordLastLocation() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Goes through the enabled providers in the manager's order; the first one with a
            // cached fix is stored, and if none has one, nothing is saved.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    PrefUtils.setLastLocation(location);
                    return;
                }
            }
        } catch (SecurityException e) {
            Logger.error(TAG, e.toString());
        }
    }

    /** True when a usable reader or key has been found by the scan. */
    public boolean isDeviceAvailable() {
        // Works on a copy; returns true at the first device that isn't disabled, and false for an
        // empty list.
        for (BluetoothDeviceInfo info : getDiscoveredDevices()) {
            if (!info.isDisabled()) return true;
        }
        return false;
    }

    public boolean isDiscovering() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter != null && adapter.isDiscovering();
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // enable only asks the system to switch Bluetooth on, so the adapter may still be off
            // right after this returns.
            if (adapter != null && !adapter.isEnabled()) adapter.enable();
        } catch (SecurityException e) {
            Logger.error(TAG, e.toString());
        }
    }

    public List<BluetoothDeviceInfo> getDiscoveredDevices() {
        // A copy in first-seen order, so callers cannot change the stored map.
        return new ArrayList<>(discovered.values());
    }
}
