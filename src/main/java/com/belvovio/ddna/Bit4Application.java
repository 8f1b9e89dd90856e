/*
 * Runs process-wide setup and tracks both the app's foreground/background changes and its activity
 * lifecycle. onCreate initializes configuration and the Bluetooth reader, registers this object as
 * a process lifecycle observer and activity callback, registers a receiver for widget updates and
 * schedules optional services. Moving to the background records a last-seen time. Coming back
 * after that time has expired clears cookies and profiles and broadcasts a session-expired intent.
 * onCreate, onActivityCreated and onActivityDestroyed share mActivityCounter and mReceiver, which
 * decide when the receiver and Bluetooth service stop and start again.
 */
package com.belvovio.ddna;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvovio.android.librootchecker.RootChecker;
import com.belvovio.android.scardlibrary.Configuration;
import com.belvovio.ble.BTReaderNG;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.broadcasts.UpdatesBroadcastReceiver;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.service.AppKilledService;
import com.belvovio.ddna.controller.service.SitesListService;
import com.belvovio.ddna.controller.service.UpdateCertificatesService;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.CookiesUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.GAnalyticsEvent;
import com.belvovio.ddna.model.Profile;

import dagger.hilt.android.HiltAndroidApp;

@HiltAndroidApp(Application.class)
public class Bit4Application extends Hilt_Bit4Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Returns whatever activity was last stored by setSignActivity, or null if none was.
     */
    public static Activity getSignActivity() {
        return mSignctx;
    }

    public static void setSignActivity(Activity mSignctx) {
        Bit4Application.mSignctx = mSignctx;
    }

    /**
     * A static reference that keeps the stored activity reachable until it is replaced.
     */
    private static Activity mSignctx;

    /** The running application, for code that has no context of its own. */
    private static Context mContext;

    /**
     * Assigned in the constructor, so getAppContext works as soon as the Application object
     * exists, even before onCreate.
     */
    public Bit4Application() {
        mContext = this;
    }

    public static Context getAppContext() {
        return mContext;
    }

    /** Records a usage event in the app's log. */
    public static void log(GAnalyticsEvent event) {
        Logger.debug("Analytics", event.toString());
    }

    private UpdatesBroadcastReceiver mReceiver;

    /**
     * Activities created minus activities destroyed, updated by the lifecycle callbacks.
     */
    private int mActivityCounter = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first in onCreate, before the other setup steps that follow.
        Configuration.initialize(this, BuildConfig.ADAPTERS);

        // Makes the ON_START and ON_STOP methods below fire for the whole process, not for single
        // activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);


        Logger.debug("################### checking is device rooted");
        // The root check result is only logged and changes nothing.
        Logger.debug("############################## isRooted: " + RootChecker.isDeviceRooted(this));

        PreferencesManager.setContext(mContext);
        PrefUtils.clearCurrentProfileOldPreferences();

        // Because mReceiver is set here, the first onActivityCreated does not register a second
        // receiver.
        mActivityCounter = 0;
        mReceiver = new UpdatesBroadcastReceiver();
        registerReceiver(
                mReceiver,
                new IntentFilter(Constants.INTENT_ACTION_UPDATE_WIDGETS)
        );
        registerActivityLifecycleCallbacks(this);
        BTReaderNG.init(BuildConfig.API_KEY);

          if(ConfigurationManager.isLocalDeviceSupported(this)) {
              BluetoothServiceManager.getInstance().startService(this);
          }

        startService(new Intent(this, AppKilledService.class));

        // The first launch only clears the first-time flag. On later launches, the updated flag is
        // set once, if it is not already set.
        if(PrefUtils.isFirstTime()) {
            PrefUtils.setFirstTime(false);
        } else {
            if(!PrefUtils.isUpdated()) {
                PrefUtils.setUpdated(true);
            }
        }

        /** check if dynamic listing of sites is enabled */
        if(ConfigurationManager.areDynamicSitesEnabled(this)) {
            SitesListService.schedule(this);
        }

        /** check if automatic certificate update is enabled */
        if(ConfigurationManager.isAutoUpdateCertificatesEnabled(this)) {
            // The certificate update is scheduled only when at least one profile is stored.
            if(!PrefUtils.loadProfiles().isEmpty()) {
                UpdateCertificatesService.Scheduler.schedule(this);
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // Stores the time that lastSeenIsExpired later checks on return to the foreground.
        PrefUtils.updateLastSeen();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        Logger.debug("#### onMoveToForeground()");
        if(ConfigurationManager.isLastSeenLimitEnabled(this)) {
            if(PrefUtils.lastSeenIsExpired(this)) {

                // Runs before removeAllProfiles, because it reads the profile that is about to be
                // deleted.
                if(!ConfigurationManager.isMultipleProfilesSupported(this)) storeAuthenticationMethod();

                // azzera l'ultima autenticazione effettuata
                CookiesUtils.removeAllCookies(this);
                // rimuoviamo l'utente corrente
                PrefUtils.removeAllProfiles();
                // informa il widget che la sessione è scaduta
                // forza un update del widget
                Intent intent = new Intent(Constants.INTENT_ACTION_AUTH_SESSION_EXPIRED);
                // The local broadcast reaches in-process listeners. The second broadcast is
                // limited to this package by setPackage, so it reaches the widget receiver.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                sendBroadcast(new Intent(Constants.INTENT_ACTION_UPDATE_WIDGETS).setPackage(getPackageName()));
                Logger.debug("#### authSessionExpired");
            }
        }
    }

    /**
     * Reads only the first stored profile. Its method, name and PIN are saved through
     * storeEncrypted only when the auth method is "touch" or "touch_pin", ignoring case.
     */
    private void storeAuthenticationMethod() {
        if(PrefUtils.hasProfiles()) {
            Profile profile = PrefUtils.loadProfiles().get(0);
            if(profile.getAuthMethod().equalsIgnoreCase("touch")
                    || profile.getAuthMethod().equalsIgnoreCase("touch_pin")) {
                PrefUtils.storeEncrypted("LAST_AUTH_METHOD", profile.getAuthMethod(), this);
                PrefUtils.storeEncrypted("LAST_USERNAME", profile.getName(), this);
                PrefUtils.storeEncrypted("LAST_PIN", profile.getPin(), this);
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity,@Nullable Bundle savedInstanceState) {
        // Counts created activities. onActivityDestroyed decrements the count and, at zero,
        // unregisters the receiver and stops the Bluetooth service; an activity created after that
        // takes both up again.
        if (mReceiver == null) {
            registerReceiver(mReceiver = new UpdatesBroadcastReceiver(), new IntentFilter(Constants.INTENT_ACTION_UPDATE_WIDGETS));
            if (ConfigurationManager.isLocalDeviceSupported(this))
                BluetoothServiceManager.getInstance().startService(this);
        }
        mActivityCounter += 1;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity,@NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {


        // With the find-my-smartphone toggle on and a DDNA key profile present, the player is
        // stopped and phone-found is broadcast, and the Bluetooth service keeps running. Otherwise
        // the service is stopped once the last activity goes.
        if(PrefUtils.getToggleStatusFindMeYourSmartphone() && PrefUtils.getDDNAKeyProfile() != null) {

            Intent i = new Intent();
            i.setAction(Constants.BLUETOOTH_STOP_PLAYER_ACTION);
            activity.sendBroadcast(i);

            Intent i2 = new Intent();
            i2.setAction(Constants.BLUETOOTH_NOTIFY_PHONE_FOUND_ACTION);
            activity.sendBroadcast(i2);

        }
        else if (mActivityCounter <= 1) {
            BluetoothServiceManager.getInstance().stopService(this);
        }

        mActivityCounter -= 1;

        if(mActivityCounter<=0) {
            // unregisterReceiver throws when the receiver is not registered. The exception is
            // ignored, and mReceiver stays non-null in that case.
            try {
                unregisterReceiver(mReceiver);
                mReceiver = null;
            } catch (Exception e) { }
        }
    }
}
