/*
 * Reads the configuration from the key through the Bluetooth manager instead of using the one the
 * base class took from the intent. Each item opens a sub-screen with the current configuration and
 * its own request code. A sub-screen that saved returns the updated configuration.
 * onActivityResult makes it the new state and passes it to the adapter. The find-your-smartphone
 * toggle is stored only in this phone's preferences.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.DeviceConfigurationAdapter;
import com.belvovio.ddna.controller.adapter.SettingsFindMeOptionsAdapter;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DeviceConfiguration;

/**
 * The DigitalDNA key's settings, read from the bonded key: power-on intervals, energy profile and
 * audio, each on its own screen; and the find-your-smartphone option of this phone.
 */
public class DeviceConfigurationActivity extends DeviceSettingsActivity
        implements DeviceConfigurationAdapter.OnClickItemListener, SettingsFindMeOptionsAdapter.OnOptionChangedListener {

    private DeviceConfigurationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupHeaderTitle(R.string.configure_device);
        // Overwrites what the base class read from the intent; null when the key cannot be read.
        configuration = BluetoothServiceManager.getInstance().readConfiguration();
        if (configuration == null) {
            showMessage(getString(R.string.key_not_connected), true, true);
            // Stops setup here, so no list is built without a configuration.
            return;
        }
        adapter = new DeviceConfigurationAdapter(configuration);
        adapter.setOnClickItemListener(this);
        setList(R.id.settingsList, adapter);
        SettingsFindMeOptionsAdapter findMeOptions = new SettingsFindMeOptionsAdapter();
        findMeOptions.setOnOptionChangedListener(this);
        setList(R.id.settingsList2, findMeOptions);
    }

    private void open(Class<?> screen, int requestCode) {
        // Each sub-screen gets the configuration as it stands now, so it starts from the latest
        // saved state.
        startActivityForResult(new Intent(this, screen).putExtra(Constants.DEVICE_CONFIGURATION_PARAM, configuration), requestCode);
    }

    @Override
    public void onPowerOnIntervalItem() {
        open(PowerOnSchedulingListActivity.class, Constants.POWERON_SCHEDULING_CONFIG_REQUEST);
    }

    @Override
    public void onEnergyProfileItem() {
        open(EnergyProfileActivity.class, Constants.ENERGY_PROFILE_CONFIG_REQUEST);
    }

    @Override
    public void onAudioItem() {
        open(AudioOptionsActivity.class, Constants.DEVICE_AUDIO_CONFIG_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sub-screens set RESULT_OK with this extra only after a successful save; any other return
        // keeps the current configuration.
        if (resultCode == RESULT_OK && data != null && data.hasExtra(Constants.DEVICE_CONFIGURATION_PARAM)) {
            configuration = (DeviceConfiguration) data.getSerializableExtra(Constants.DEVICE_CONFIGURATION_PARAM);
            // Passed on so the list shows the values set on the sub-screen.
            adapter.setDeviceConfiguration(configuration);
        }
    }

    @Override
    public void onFindSmartphoneOnOptionChanged(boolean isOn) {
        PrefUtils.setToggleStatusFindMeYourSmartphone(isOn);
    }
}
