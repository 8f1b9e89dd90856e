package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.model.DeviceConfiguration;

/**
 * Base of the DigitalDNA key's settings screens: the configuration comes with the intent, and
 * every change is written to the key and handed back to the caller.
 */
public abstract class DeviceSettingsActivity extends TaskActivity {

    protected DeviceConfiguration configuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);
        // Null when the intent carries none; screens that read it from the key set it themselves.
        configuration = (DeviceConfiguration) getIntent().getSerializableExtra(Constants.DEVICE_CONFIGURATION_PARAM);
    }

    protected void setList(int listId, ListAdapter adapter) {
        ListView list = findViewById(listId);
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
    }

    protected Button showButton(int textId, View.OnClickListener listener) {
        Button button = findViewById(R.id.settingsButton);
        button.setText(textId);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
        return button;
    }

    /** Writes the configuration to the key and hands it back. */
    protected void save() {
        // The result is replaced only after a successful write, so the caller gets the state from
        // the last good write.
        if (BluetoothServiceManager.getInstance().writeConfiguration(configuration)) {
            setResult(RESULT_OK, new Intent().putExtra(Constants.DEVICE_CONFIGURATION_PARAM, configuration));
        } else {
            showMessage(getString(R.string.key_not_connected), true);
        }
    }
}
