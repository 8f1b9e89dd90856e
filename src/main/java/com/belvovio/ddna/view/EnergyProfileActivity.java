/*
 * Shows two lists: the presets, and the custom settings, which are visible only while the profile
 * type is CUSTOM. Choosing a preset or changing the minutes edits the shared configuration and
 * writes it to the key through save. refresh then pushes the configuration to both adapters and
 * decides again whether the custom list shows. Picking a unit only changes how the custom adapter
 * shows the time; it is not saved.
 */
package com.belvovio.ddna.view;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.EnergyProfileAdapter;
import com.belvovio.ddna.controller.adapter.EnergyProfileCustomAdapter;
import com.belvovio.ddna.model.EnergyProfile;

/**
 * The DigitalDNA key's energy profile: a preset, or a custom time after which the key turns off.
 */
public class EnergyProfileActivity extends DeviceSettingsActivity
        implements EnergyProfileAdapter.OnProfileSelectedListener, EnergyProfileCustomAdapter.OnSettingsChangeListener {

    private EnergyProfileAdapter profileAdapter;
    private EnergyProfileCustomAdapter customAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupHeaderTitle(R.string.energy_profile);
        profileAdapter = new EnergyProfileAdapter(configuration);
        profileAdapter.setOnProfileSelectedListener(this);
        setList(R.id.settingsList, profileAdapter);
        customAdapter = new EnergyProfileCustomAdapter(configuration);
        customAdapter.setOnSettingsChangeListener(this);
        setList(R.id.settingsList2, customAdapter);
        // setList made both lists visible; this hides the custom one unless the type is CUSTOM.
        refresh();
    }

    private void refresh() {
        profileAdapter.setDeviceConfiguration(configuration);
        customAdapter.setDeviceConfiguration(configuration);
        boolean custom = configuration.getEnergyProfile().getType() == EnergyProfile.Type.CUSTOM;
        findViewById(R.id.settingsList2).setVisibility(custom ? View.VISIBLE : View.GONE);
    }

    private void choose(String[] items, android.content.DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setItems(items, listener).show();
    }

    @Override
    public void onProfileSelected() {
        EnergyProfile.Type[] types = EnergyProfile.Type.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            // Each name comes from a throwaway EnergyProfile of that type, so the rows follow the
            // enum's order.
            names[i] = new EnergyProfile(types[i]).getProfileName();
        }
        choose(names, (d, which) -> {
            // which is the tapped row's index, and the rows were built in types order, so for
            // example row 2 sets types[2].
            configuration.getEnergyProfile().setType(types[which]);
            save();
            refresh();
        });
    }

    @Override
    public void onMinutesChanged(int timeoutInMinute) {
        configuration.getEnergyProfile().setMinutes(timeoutInMinute);
        save();
        refresh();
    }

    @Override
    public void onUnitMeasureSelected() {
        choose(new String[]{getString(R.string.minutes), getString(R.string.hours)},
                (d, which) -> customAdapter.setUnit(EnergyProfileCustomAdapter.UNIT.values()[which]));
    }
}
