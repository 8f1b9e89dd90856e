package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.belvovio.bms.bit4locationmanager.Bit4LocationManager;
import com.google.android.gms.tasks.Task;

/** Stand-in for Play services' fused location: Android's LocationManager's last known location. */
public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        try {
            // Reads LocationManager synchronously; Play services asks its fused provider
            // asynchronously.
            return new Task<>(Bit4LocationManager.lastKnownLocation(context), null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }
}
