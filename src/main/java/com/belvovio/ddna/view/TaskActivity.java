/*
 * Abstract base for task screens: it handles session expiry, an optional root check, an active
 * flag and access to the Bluetooth scanner service. onStart runs the root check when security
 * tasks are enabled and registers a local receiver that sends an expired session to
 * ProfileAuthenticationActivity and closes the screen. startScanner starts scanning through
 * BluetoothServiceManager and binds BluetoothScanner; the connection callback sets the bound flag
 * and re-enables the activity. Scanner queries wait up to SERVICE_TIMEOUT for that binding through
 * waitForService and fall back to false or an empty list. It also routes messages through
 * ShowMessageActivity and navigation to HomeActivity.
 */
package com.belvovio.ddna.view;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvovio.android.librootchecker.RootChecker;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class TaskActivity extends BaseActivity {

    /**
     * Milliseconds that every scanner query passes to waitForService; at 100 ms per sleep that is
     * about 20 polls.
     */
    private final int SERVICE_TIMEOUT = 2000;

    /**
     * Starts true; enableActivity is its only writer here and isActive its reader.
     */
    protected boolean active = true;

    private BluetoothScanner scannerService = null;
    /**
     * Written only by the connection callbacks and polled by waitForService; scannerService must
     * be used only after this becomes true.
     */
    private Boolean scannerServiceBound = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is started before the flag is set, so a thread that sees the flag finds
            // a running service; onScannerServiceConnected then re-enables the activity.
            BluetoothScanner.LocalBinder binder = (BluetoothScanner.LocalBinder) service;
            scannerService = binder.getService();
            scannerService.startService();
            scannerServiceBound = true;
            onScannerServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears only the flag and keeps the old reference, so later queries wait again and
            // return false until a new connection arrives.
            scannerServiceBound = false;
        }
    };

    // Sends the user back to authentication when the session has expired
    private BroadcastReceiver customBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The same action as the filter in registerIntentFilters.
            if (Constants.INTENT_ACTION_AUTH_SESSION_EXPIRED.equalsIgnoreCase(intent.getAction())) {
                Logger.debug("### auth session expired");
                goToLoginActivity(1002);
                finish();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        if (ConfigurationManager.areSecurityTasksEnabled(this)) {
            // If the device is rooted, the dialog it shows cannot be cancelled, and its only
            // button ends the process.
            checkRootedDevice();
        }

        // The receiver is registered in onStart and unregistered in onDestroy, so a stopped
        // screen still hears the expiry; registering again replaces the earlier registration.
        registerIntentFilters();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on every resume and on every window focus change, since the navigation bar can
        // reappear after either.
        hideNavigationBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.debug("onDestroyTaskActivity", "onDestroyTaskActivity");
        unregisterIntentFilters();
    }

    private void checkRootedDevice() {
        if (RootChecker.isDeviceRooted(this)) {
            showRootedDeviceDialog();
        }
    }

    private void showRootedDeviceDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.rooted_device_error_title)
                .setMessage(R.string.rooted_device_error_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // finish closes this screen, and System.exit then ends the whole process,
                        // so nothing runs after the dialog closes.
                        finish();
                        System.exit(0);
                    }
                })
                .create().show();
    }

    /**
     * Lets a layout view trigger the normal system back behaviour.
     */
    @Override
    public void onBackPressed(View v) {
        onBackPressed();
    }

    protected void registerIntentFilters() {
        unregisterIntentFilters();
        LocalBroadcastManager.getInstance(this).registerReceiver(customBroadcastReceiver, new IntentFilter(Constants.INTENT_ACTION_AUTH_SESSION_EXPIRED));
    }

    protected void unregisterIntentFilters() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(customBroadcastReceiver);
    }

    protected boolean isActive() {
        return active;
    }

    /**
     * Disabling hides the keyboard, while enabling only sets the flag and never reopens it.
     */
    protected void enableActivity(boolean b) {

        if (!b) {
            hideKeyboard();
        }

        active = b;
    }


    public void injectTabBar(int containerViewId, boolean value) {
        // Adds the bar only when the container is still empty and value is true, so repeated calls
        // or restored fragments do not stack bars.
        if (getFragmentManager().findFragmentById(containerViewId) == null && value) {
            CustomBottomNavigationBar bottomNavigation = new CustomBottomNavigationBar();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            fragmentTransaction.add(containerViewId, bottomNavigation);
            // Zero resources turn off the enter and exit animations for the bar.
            fragmentTransaction.setCustomAnimations(0, 0);
            fragmentTransaction.commit();
        }
    }

    public void hideKeyboard() {
        // Uses the content view's window token; with no content view or no input service the call
        // does nothing.
        View view = findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (in != null)
                in.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        hideNavigationBar();
    }

    /**
     * The two-argument form always stays on the current flow and never returns home.
     */
    @Override
    public void showMessage(String message, boolean error) {
        showMessage(message, error, false);
    }

    /**
     * Passes the text, the error flag and the home choice to ShowMessageActivity under "MESSAGE",
     * "ERROR" and BACK_TO_HOME.
     */
    public void showMessage(String message, boolean error, boolean backtoHome) {
        Intent intent = new Intent(this, ShowMessageActivity.class);
        intent.putExtra("ERROR", error);
        intent.putExtra("MESSAGE", message);
        intent.putExtra(Constants.BACK_TO_HOME, backtoHome);

        // Going home starts the message screen and finishes this one; otherwise it opens for
        // result with request code 0 and this screen stays underneath.
        if (backtoHome) {
            startActivity(intent);
            finish();
        } else {
            startActivityForResult(intent, 0);
        }
    }


    @Override
    public boolean navigateToActivity() {
        // Always opens HomeActivity on top and reports the navigation as handled by returning
        // true.
        startActivity(new Intent(this,HomeActivity.class));
        return true;
    }

    public void goToHome(View v) {
        // Any screen but HomeActivity itself goes back to the home browser.
        if (!getClass().getName().equals(HomeActivity.class.getName())) {
            Intent intent = new Intent(this, HomeActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity in the task, so HomeActivity becomes
            // the only screen left.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    public void goToHomeFromButton(View v) {
        goToHome(v);
    }

    public boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null)
            networkInfo = connectivityManager.getActiveNetworkInfo();
        // False when the connectivity service is missing, when there is no active network, or when
        // that network is not connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    public boolean isProfileConfigured() {
        // True once at least one stored profile exists; relies on loadProfiles returning a list
        // rather than null.
        return !PrefUtils.loadProfiles().isEmpty();
    }

    public void onScannerServiceConnected() {
        enableActivity(true);
    }

    public void enableBluetooth(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asks the user only when the device has an adapter and it is off; the answer returns to
        // onActivityResult under request code 1.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            int REQUEST_ENABLE_BT = 1;
            startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
        }
    }

    public boolean isDeviceAvailable() {
        // The short-circuit keeps scannerService untouched unless binding finished within the
        // timeout; otherwise it returns false.
        return waitForService(SERVICE_TIMEOUT)
                && scannerService.isDeviceAvailable();
    }

    public boolean isDiscovering() {
        return waitForService(SERVICE_TIMEOUT)
                && scannerService.isDiscovering();
    }

    public void unbindCurrentService() {

        // Unbinds only after a connection was made, since unbinding a connection that was never
        // bound makes the framework throw.
        if(scannerServiceBound) {
            unbindService(mConnection);
        }
    }

    public void startScanner() {
        // Does nothing unless Bluetooth support is configured; binding completes asynchronously,
        // so callers must wait for the connection before querying.
        if(ConfigurationManager.getBluetoothSupport(this)) {
            BluetoothServiceManager.getInstance().startService(getApplicationContext());
            BluetoothServiceManager.getInstance().startScan(getApplicationContext());
            bindService(new Intent(this, BluetoothScanner.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopScanner() {
        // Stops scanning through the manager, but only once the scanner is bound.
        if(waitForService(SERVICE_TIMEOUT))
            BluetoothServiceManager.getInstance().stopScan(getApplicationContext());
    }

    public boolean isBluetoothEnabled(){
        return waitForService(SERVICE_TIMEOUT)
                && scannerService.isBluetoothEnabled();
    }

    public List<BluetoothScanner.BluetoothDeviceInfo> getDiscoveredDevices() {

        // Callers always get a list, and it is empty when the service did not bind in time.
        if(waitForService(SERVICE_TIMEOUT))
            return scannerService.getDiscoveredDevices();
        else
            return new ArrayList<>();

    }

    /**
     * This busy-waits, sleeping 100 ms at a time, for up to timeoutMillis. On the main thread it
     * does not wait: the connection is delivered on that thread, so it could not arrive meanwhile.
     * An interrupt is logged, and the loop keeps going.
     */
    private boolean waitForService(long timeoutMillis){
        if (Looper.myLooper() == Looper.getMainLooper())
            return scannerServiceBound;
        // With a 2000 ms timeout the loop sleeps 100 ms at a time until the flag turns true or
        // about 2000 ms pass, then returns the flag's last value.
        long start = (new Date()).getTime();
        while(!scannerServiceBound && (new Date()).getTime()-start<timeoutMillis){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return scannerServiceBound;
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Logs each running service's class name and returns true at the first exact match with
        // serviceClass.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Logger.debug(MainActivity.class.getName(), "RUNNING SERVICE: " + service.service.getClassName());
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must equal the request code used in enableBluetooth, since both are declared locally
        // with the value 1.
        int REQUEST_ENABLE_BT = 1;

        // Only an accepted request asks the bound scanner to enable Bluetooth; on the main thread
        // waitForService returns the flag without waiting.
        if (requestCode == REQUEST_ENABLE_BT && RESULT_OK == resultCode) {

            if(waitForService(SERVICE_TIMEOUT))
                scannerService.enableBluetooth();

        }
    }


    /**
     * The result comes back under the given request code; the expiry receiver passes 1002.
     */
    protected void goToLoginActivity(int requestCode) {
        Intent intent = new Intent(this, ProfileAuthenticationActivity.class);
        startActivityForResult(intent, requestCode);
    }
}
