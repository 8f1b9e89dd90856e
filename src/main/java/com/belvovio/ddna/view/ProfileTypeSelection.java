/*
 * The screen opens on a type chooser; show hides it and reveals the device or remote section,
 * either from a button or straight from the extras set by the two factory methods. Devices reach
 * the screen from the BluetoothScanner observer, which feeds both the RecyclerView adapter and the
 * found list behind the spinner. Every path ends in readCertificatesAndSave, which runs
 * CertificateTask and stores the profile and closes only when the task succeeds. The observer and
 * the scanner are started in onCreate and torn down in onDestroy, both only when Bluetooth support
 * is configured.
 */
package com.belvovio.ddna.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.adapter.LocalDevicesAdapter;
import com.belvovio.ddna.controller.adapter.RecyclerViewAdapter;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CertificateTask;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.BluetoothDeviceInfo;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a profile: a token in a Bluetooth reader (picked from the scan; its pairing is saved in the
 * reader configuration) or a cloud account (name and password); the certificates are read before
 * the profile is stored.
 */
public class ProfileTypeSelection extends TaskActivity implements BluetoothScanner.BluetoothScannerObserver, View.OnClickListener {

    /**
     * The device list adapter calls this when a row is tapped; only the device argument is used
     * here.
     */
    public interface OnDeviceClickedCompleteListener {
        void onComplete(Profile profile, BluetoothScanner.BluetoothDeviceInfo device);
    }

    /**
     * Flags set by the factory methods and read once in onCreate to skip the type chooser.
     */
    private static final String EXTRA_REMOTE = "remote_account";
    private static final String EXTRA_ONLY_DEVICES = "only_devices";

    private RecyclerViewAdapter devicesAdapter;
    private Spinner localDevices;
    /**
     * Devices the scan currently reports, kept in step with the spinner's adapter by
     * onDeviceDiscovered.
     */
    private final List<BluetoothDeviceInfo> found = new ArrayList<>();

    public static Intent newIntentAddRemoteAccount(Context context) {
        return new Intent(context, ProfileTypeSelection.class).putExtra(EXTRA_REMOTE, true);
    }

    /**
     * True opens the device section directly; false leaves the type chooser showing.
     */
    public static Intent newIntentForFirstConfiguration(Context context, boolean hasOnlyOneDeviceType) {
        return new Intent(context, ProfileTypeSelection.class).putExtra(EXTRA_ONLY_DEVICES, hasOnlyOneDeviceType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_type_selection);
        setupHeader(true);
        setupHeaderTitle(R.string.add_profile_title);

        devicesAdapter = new RecyclerViewAdapter(this, new OnDeviceClickedCompleteListener() {
            @Override
            public void onComplete(Profile profile, BluetoothScanner.BluetoothDeviceInfo device) {
                addDevice(device);
            }
        });
        RecyclerView list = findViewById(R.id.devicesList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(devicesAdapter);
        localDevices = findViewById(R.id.localDevices);
        // The spinner's adapter is built over found, which is still empty here and fills as
        // devices are discovered.
        LocalDevicesAdapter.loadDevices(this, localDevices, found);
        findViewById(R.id.buttonRemote).setVisibility(ConfigurationManager.getRemoteAccountSupport(this) ? View.VISIBLE : View.GONE);
        // One click handler serves all four buttons, and onClick tells them apart by id.
        for (int id : new int[]{R.id.buttonPair, R.id.buttonDevice, R.id.buttonRemote, R.id.buttonAddRemote})
            findViewById(id).setOnClickListener(this);

        // If both extras are set, the remote section wins.
        if (getIntent().getBooleanExtra(EXTRA_REMOTE, false)) show(R.id.remoteAccount);
        else if (getIntent().getBooleanExtra(EXTRA_ONLY_DEVICES, false)) show(R.id.deviceSelection);

        // Without Bluetooth support no scan runs, so both device lists stay empty.
        if (ConfigurationManager.getBluetoothSupport(this)) {
            BluetoothScanner.addObserver(this);
            startScanner();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonDevice:
                show(R.id.deviceSelection);
                break;
            case R.id.buttonRemote:
                show(R.id.remoteAccount);
                break;
            case R.id.buttonPair:
                // With nothing found, the spinner has no selection and the tap does nothing.
                if (localDevices.getSelectedItem() != null) addDevice((BluetoothDeviceInfo) localDevices.getSelectedItem());
                break;
            // Only buttonAddRemote reaches this branch; if either field is empty, nothing happens
            // and no message is shown.
            default:
                String name = ((EditText) findViewById(R.id.remoteName)).getText().toString().trim();
                String password = ((EditText) findViewById(R.id.remotePassword)).getText().toString();
                if (!name.isEmpty() && !password.isEmpty()) readCertificatesAndSave(new RemoteProfile(name, password));
        }
    }

    private void show(int section) {
        findViewById(R.id.typeSelection).setVisibility(View.GONE);
        findViewById(section).setVisibility(View.VISIBLE);
    }

    private void addDevice(BluetoothDeviceInfo device) {
        try {
            // The reader is selected in the Cryptoki provider before any certificates are read; if
            // that fails, the message is shown and no profile is created.
            CryptokiProvider.getInstance().setDevice(this, device.getName());
        } catch (CryptokiException e) {
            showMessage(e.getMessage(), true);
            return;
        }
        // isKey on the device name picks the profile class; both classes take the same name and
        // address.
        readCertificatesAndSave(BluetoothScanner.isKey(device.getName())
                ? new DDNAKeyBit4idProfile(device.getName(), device.getAddress())
                : new DeviceProfile(device.getName(), device.getAddress()));
    }

    private void readCertificatesAndSave(final Profile profile) {
        CertificateTask task = new CertificateTask(this, getString(R.string.reading_certificates));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult result) {
                Exception error = result.getException();
                // Parser errors are shown through their code and any other error through its
                // message; after an error the screen stays open and nothing is saved.
                if (error instanceof JSONParser.JSONParserException) {
                    ErrorMessage.showError(ProfileTypeSelection.this, ((JSONParser.JSONParserException) error).getCode());
                } else if (error != null) {
                    showMessage(error.getMessage(), true);
                } else {
                    // The profile is saved only after its certificates were read, and finish then
                    // returns to the caller.
                    PrefUtils.saveProfile(profile);
                    finish();
                }
            }
        });
        task.execute(profile);
    }

    @Override
    public void onDeviceDiscovered(final Boolean isFound, final BluetoothScanner.BluetoothDeviceInfo info) {
        // Posted to the UI thread because the adapters and the spinner are changed here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing before adding keeps one entry per device in found, as far as its equals
                // matches, and drops the device when the scan reports it lost.
                found.remove(info);
                if (isFound) {
                    devicesAdapter.addDevice(info);
                    found.add(info);
                } else {
                    devicesAdapter.removeDevice(info);
                }
                ((LocalDevicesAdapter) localDevices.getAdapter()).setDevices(found);
            }
        });
    }

    @Override
    public void onStartDiscover() {
    }

    @Override
    public void onStopDiscover() {
    }

    @Override
    public int compareTo(Object o) {
        // Returns 0 for any other ProfileTypeSelection and 1 for anything else.
        return ProfileTypeSelection.class.isInstance(o) ? 0 : 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate: the observer and the scanner were only started when Bluetooth support
        // is on, so only then are they torn down.
        if (ConfigurationManager.getBluetoothSupport(this)) {
            BluetoothScanner.removeObserver(this);
            stopScanner();
            unbindCurrentService();
        }
    }
}
