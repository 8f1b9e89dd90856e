package com.belvovio.bms.bit4locationmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.belvovio.bms.core.tasks.Task;

import java.util.concurrent.Callable;

import javax.inject.Inject;

import dagger.hilt.android.qualifiers.ApplicationContext;

/** Stand-in for the maker's location library: the newest last known location of Android's LocationManager. */
public class Bit4LocationManager {

    private final Context context;

    @Inject
    public Bit4LocationManager(@ApplicationContext Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        return new Task<>(new Callable<Location>() {
            @Override
            @SuppressLint("MissingPermission")
            public Location call() {
                return lastKnownLocation(context);
            }
        });
    }

    /** The most recent fix among the enabled providers, or null. */
    @SuppressLint("MissingPermission")
    public static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }
}
