/*
 * Works on a single interval passed in the intent, or on a new 08:00 to 18:00 one when none is
 * passed. Each time change sets the result to the edited interval plus the index it came with.
 * Delete returns a null interval with that index. Unlike the other settings screens, it never
 * calls save itself.
 */
package com.belvovio.ddna.view;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.PowerOnSchedulingAdapter;
import com.belvovio.ddna.model.DeviceAlarm;

/**
 * Edits one power-on interval: start and end time; an existing one can be deleted. The interval
 * goes back to the list screen, which writes it to the key.
 */
public class PowerOnSchedulingActivity extends DeviceSettingsActivity
        implements PowerOnSchedulingAdapter.OnPowerOnIntervalSelectListener {

    private DeviceAlarm alarm;
    private PowerOnSchedulingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupHeaderTitle(R.string.turn_on);
        alarm = (DeviceAlarm) getIntent().getSerializableExtra(Constants.POWERON_SCHEDULING_PARAM);
        if (alarm == null) {
            alarm = new DeviceAlarm(new DeviceAlarm.Time(8, 0), new DeviceAlarm.Time(18, 0));
        } else {
            // Only an existing interval gets the Delete button.
            showButton(R.string.delete, v -> {
                // The cast picks the Serializable putExtra overload. The null replaces the
                // interval that result() put, while the index stays.
                setResult(RESULT_OK, result().putExtra(Constants.POWERON_SCHEDULING_PARAM, (DeviceAlarm) null));
                finish();
            });
        }
        adapter = new PowerOnSchedulingAdapter(alarm);
        adapter.setOnPowerOnIntervalSelectListener(this);
        setList(R.id.settingsList, adapter);
    }

    private Intent result() {
        // The index is copied from the incoming intent, and is -1 when the intent has none.
        return new Intent().putExtra(Constants.POWERON_SCHEDULING_PARAM, alarm)
                .putExtra(PowerOnSchedulingListActivity.ALARM_INDEX, getIntent().getIntExtra(PowerOnSchedulingListActivity.ALARM_INDEX, -1));
    }

    private void pick(final boolean start) {
        DeviceAlarm.Time time = start ? alarm.getStartTime() : alarm.getEndTime();
        // The dialog opens at the current start or end time, in 24-hour mode.
        new TimePickerDialog(this, (view, hour, minute) -> {
            if (start) alarm.setStartTime(new DeviceAlarm.Time(hour, minute));
            else alarm.setEndTime(new DeviceAlarm.Time(hour, minute));
            adapter.setDeviceAlarm(alarm);
            // The result is set on every change, so leaving with back still returns the latest
            // times.
            setResult(RESULT_OK, result());
        }, time.getHour(), time.getMinute(), true).show();
    }

    @Override
    public void onStartTimeSelected() {
        pick(true);
    }

    @Override
    public void onEndTimeSelected() {
        pick(false);
    }
}
