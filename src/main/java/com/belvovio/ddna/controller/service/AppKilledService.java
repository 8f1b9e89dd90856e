package com.belvovio.ddna.controller.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;

/**
 * Runs alongside the app to learn when the user removes its task (swipes it away): the moment is
 * recorded as the last time the app was seen and the Bluetooth service is stopped.
 */
public class AppKilledService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: the service exists only to receive onTaskRemoved, so the system need not
        // recreate it after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debug("#### app killed");
        PrefUtils.updateLastSeen();
        BluetoothServiceManager.getInstance().stopService(this);
        // With the task gone there is nothing left to watch, so the service ends itself too.
        stopSelf();
    }
}
