/*
 * Lists the device configuration's power-on alarms and sends add, edit and delete through
 * PowerOnSchedulingActivity. The add button and each list row call edit, which starts the editor
 * with the alarm (null for a new one) and its index. onActivityResult applies the editor's answer
 * to the configuration's alarm list, then save and refresh persist it and redraw it. The adapter
 * and this activity share the same configuration object from DeviceSettingsActivity, so every
 * change goes through that one list.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.PowerOnSchedulingListAdapter;
import com.belvovio.ddna.model.DeviceAlarm;

/**
 * The DigitalDNA key's power-on intervals: add one (up to the maximum), edit or delete one.
 */
public class PowerOnSchedulingListActivity extends DeviceSettingsActivity
        implements PowerOnSchedulingListAdapter.OnPowerOnSchedulingSelectListener {

    /**
     * Extra key that carries the alarm's position to the editor and back; -1 marks a new alarm.
     */
    static final String ALARM_INDEX = "alarm_index";

    private PowerOnSchedulingListAdapter adapter;
    private View addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupHeaderTitle(R.string.turn_on);
        adapter = new PowerOnSchedulingListAdapter(configuration);
        adapter.setOnPowerOnSchedulingSelectListener(this);
        setList(R.id.settingsList, adapter);
        // No alarm and index -1 make edit pick the add request code.
        addButton = showButton(R.string.add_power_on_interval, v -> edit(null, -1));
        // Must run after addButton is assigned, because refresh sets the button's visibility.
        refresh();
    }

    private void refresh() {
        adapter.setDeviceConfiguration(configuration);
        // With a maximum of 4 and 4 alarms stored, 4 < 4 is false, so the button is hidden until
        // one is deleted.
        addButton.setVisibility(configuration.getDeviceAlarms().size() < Constants.MAX_POWER_ON_INTERVALS ? View.VISIBLE : View.GONE);
    }

    private void edit(DeviceAlarm alarm, int index) {
        Intent intent = new Intent(this, PowerOnSchedulingActivity.class)
                .putExtra(Constants.POWERON_SCHEDULING_PARAM, alarm).putExtra(ALARM_INDEX, index);
        // onActivityResult uses the request code, not the index, to decide between appending and
        // changing an existing entry.
        startActivityForResult(intent, alarm == null ? Constants.POWERON_SCHEDULING_ADD_REQUEST : Constants.POWERON_SCHEDULING_EDIT_REQUEST);
    }

    @Override
    public void onPowerOnSchedulingSelected(int alarmIndex) {
        edit(configuration.getDeviceAlarms().get(alarmIndex), alarmIndex);
    }

    /** The editor hands back the alarm, or none when it was deleted. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor or a missing result changes nothing and skips the save.
        if (resultCode != RESULT_OK || data == null) return;
        DeviceAlarm alarm = (DeviceAlarm) data.getSerializableExtra(Constants.POWERON_SCHEDULING_PARAM);
        int index = data.getIntExtra(ALARM_INDEX, -1);
        if (requestCode == Constants.POWERON_SCHEDULING_ADD_REQUEST) {
            configuration.getDeviceAlarms().add(alarm);
        } else if (alarm == null) {
            configuration.getDeviceAlarms().remove(index);
        } else {
            configuration.getDeviceAlarms().set(index, alarm);
        }
        save();
        refresh();
    }
}
