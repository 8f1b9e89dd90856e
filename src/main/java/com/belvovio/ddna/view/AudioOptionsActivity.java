/*
 * Builds the audio option list from the inherited configuration. Each toggle from the adapter sets
 * one flag on the configuration's audio options and then calls save. save writes the whole
 * configuration to the key and, on success, sets it as this screen's result. Every toggle is
 * therefore written at once, with no separate confirm step.
 */
package com.belvovio.ddna.view;

import android.os.Bundle;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.AudioOptionsAdapter;

/**
 * Which events the DigitalDNA key plays a sound for.
 */
public class AudioOptionsActivity extends DeviceSettingsActivity implements AudioOptionsAdapter.OnOptionChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupHeaderTitle(R.string.audio);
        AudioOptionsAdapter adapter = new AudioOptionsAdapter(configuration);
        adapter.setOnOptionChangedListener(this);
        setList(R.id.settingsList, adapter);
    }

    @Override
    public void onPowerOnOptionChanged(boolean enabled) {
        configuration.getAudioOptions().setTurnOnEnabled(enabled);
        save();
    }

    @Override
    public void onPowerOffOptionChanged(boolean enabled) {
        configuration.getAudioOptions().setTurnOffEnabled(enabled);
        save();
    }

    @Override
    public void onStartPairingOptionChanged(boolean enabled) {
        configuration.getAudioOptions().setStartPairingEnabled(enabled);
        save();
    }

    @Override
    public void onEndPairingOptionChanged(boolean enabled) {
        configuration.getAudioOptions().setEndPairingEnabled(enabled);
        save();
    }
}
