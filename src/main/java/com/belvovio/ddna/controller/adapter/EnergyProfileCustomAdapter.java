/*
 * Backs a two-row settings list for the device's automatic turn-off timeout. Row 0 is a stepper
 * showing the timeout, and row 1 shows the chosen unit and reports taps to the host. The unit is
 * saved through PreferencesManager by setUnit and read back on every getView, so both rows draw in
 * the stored unit. Stepper clicks change only the displayed number and report it, always in
 * minutes, through OnSettingsChangeListener. The adapter never writes that value into its
 * DeviceConfiguration, so the host must pass an updated configuration to setDeviceConfiguration
 * for the rows to redraw from it.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.model.DeviceConfiguration;

import java.util.Locale;

public class EnergyProfileCustomAdapter extends BaseAdapter {

    /**
     * Order matters: PreferencesManager stores the ordinal and getView indexes UNIT.values() with
     * it, so reordering or inserting constants changes how saved settings are read.
     */
    public enum UNIT {
        MINUTES,
        HOURS
    }

    /**
     * onMinutesChanged always receives minutes, even while the stepper shows hours.
     */
    public interface OnSettingsChangeListener {
        void onMinutesChanged(int timeoutInMinute);

        void onUnitMeasureSelected();
    }

    private DeviceConfiguration deviceConfiguration;

    /**
     * Copy of the saved unit, overwritten from preferences at the start of each getView and read
     * by the stepper click handlers when they fire.
     */
    private UNIT unit;

    private OnSettingsChangeListener listener;

    public EnergyProfileCustomAdapter(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
    }

    public void setOnSettingsChangeListener(OnSettingsChangeListener listener) {
        this.listener = listener;
    }

    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
        notifyDataSetChanged();
    }

    /**
     * Saves the ordinal so later getView calls pick it up, then redraws both rows in the new unit.
     */
    public void setUnit(UNIT unit) {
        this.unit = unit;
        PreferencesManager.setTimeoutUnit(unit.ordinal());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Fixed rows: position 0 is the value stepper, and any other position is the unit row.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reloads the unit on every bind, so a unit saved elsewhere through PreferencesManager
        // shows up without a call to setUnit. A stored ordinal outside UNIT's range throws here.
        unit = UNIT.values()[PreferencesManager.getTimeoutUnit()];
        return position == 0 ? getValueView(parent) : getMeasureUnitView(parent);
    }

    /**
     * A new cell is inflated on each call and convertView is ignored, so the click handlers always
     * capture this cell's own value label.
     */
    private View getValueView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) Bit4Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.table_cell_title_stepper, parent, false);

        TextView titleTextView = view.findViewById(com.belvovio.firmafacil.ecuador.R.id.cellTitle);

        // The configuration stores minutes. For the hours unit they go through integer division:
        // with MINUTES_IN_HOUR at 60, 150 minutes shows as 2 and the remainder is dropped.
        int minutes = deviceConfiguration.getEnergyProfile().getMinutes();

        // The shown value is clamped into the unit's range before display, so an out-of-range
        // stored value appears as the nearest bound.
        if (UNIT.MINUTES == unit) {
            titleTextView.setText(Bit4Application.getAppContext().getString(R.string.minutes));
            if (minutes < Constants.TURNOFF_TIMEOUT_MIN) {
                minutes = Constants.TURNOFF_TIMEOUT_MIN;
            }
            if (minutes > Constants.TURNOFF_TIMEOUT_MAX) {
                minutes = Constants.TURNOFF_TIMEOUT_MAX;
            }
        } else {
            titleTextView.setText(Bit4Application.getAppContext().getString(R.string.hours));
            minutes = minutes / Constants.MINUTES_IN_HOUR;
            if (minutes < Constants.TURNOFF_TIMEOUT_MIN) {
                minutes = Constants.TURNOFF_TIMEOUT_MIN;
            }
            if (minutes > Constants.TURNOFF_TIMEOUT_IN_HOUR_MAX) {
                minutes = Constants.TURNOFF_TIMEOUT_IN_HOUR_MAX;
            }
        }

        final TextView tvStepperValue = view.findViewById(R.id.cellStepperValue);

        tvStepperValue.setText(String.format(Locale.getDefault(), "%d", minutes));

        Button downButton = view.findViewById(R.id.cellStepperDown);
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current count is parsed back from the label, which is the stepper's only
                // state between clicks.
                int value = Integer.parseInt(tvStepperValue.getText().toString());
                // Down stops at TURNOFF_TIMEOUT_MIN, and any value at or below it is set to that
                // minimum.
                if (value > Constants.TURNOFF_TIMEOUT_MIN) {
                    value--;
                } else {
                    value = Constants.TURNOFF_TIMEOUT_MIN;
                }
                tvStepperValue.setText(String.format(Locale.getDefault(), "%d", value));

                if (listener != null) {
                    // Hours are turned back into minutes for the listener: 3 hours reports 180
                    // when MINUTES_IN_HOUR is 60.
                    listener.onMinutesChanged(UNIT.MINUTES == unit ? value : value * Constants.MINUTES_IN_HOUR);
                }
            }
        });

        Button upButton = view.findViewById(R.id.cellStepperUp);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = Integer.parseInt(tvStepperValue.getText().toString());
                // The upper bound depends on the unit. At the bound the value stays the same, but
                // the label is rewritten and the listener is still called with it.
                if (value < (UNIT.MINUTES == unit ? Constants.TURNOFF_TIMEOUT_MAX : Constants.TURNOFF_TIMEOUT_IN_HOUR_MAX)) {
                    value++;
                }
                tvStepperValue.setText(String.format(Locale.getDefault(), "%d", value));

                if (listener != null) {
                    listener.onMinutesChanged(UNIT.MINUTES == unit ? value : value * Constants.MINUTES_IN_HOUR);
                }
            }
        });

        return view;
    }

    private View getMeasureUnitView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) Bit4Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.table_cell_title_detail_more, parent, false);
        // Returning false leaves the touch unconsumed; the listener fires once per tap, at its end
        // (a scroll ends in a cancel).
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (listener != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    listener.onUnitMeasureSelected();
                }
                return false;
            }
        });

        TextView titleTextView = view.findViewById(com.belvovio.firmafacil.ecuador.R.id.cellTitle);
        titleTextView.setText(Bit4Application.getAppContext().getString(R.string.unit_of_measure));

        TextView detailTextView = view.findViewById(com.belvovio.firmafacil.ecuador.R.id.cellDetail);
        // Shows the unit read from preferences in getView.
        if (UNIT.MINUTES == unit) {
            detailTextView.setText(Bit4Application.getAppContext().getString(R.string.minutes));
        } else {
            detailTextView.setText(Bit4Application.getAppContext().getString(R.string.hours));
        }

        return view;
    }
}
