/*
 * Backs the Find Me settings list, which has one row: a switch for finding the smartphone, with a
 * subtitle about device battery consumption. The switch is set from PrefUtils each time the row is
 * drawn. A click reports the switch's new state through OnOptionChangedListener. The adapter does
 * not write the preference itself, so the host must save it for the next draw to match.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;

public class SettingsFindMeOptionsAdapter extends BaseAdapter {

    public interface OnOptionChangedListener {
        void onFindSmartphoneOnOptionChanged(boolean isOn);
    }

    private OnOptionChangedListener listener;

    public SettingsFindMeOptionsAdapter() {
        super();
    }

    public void setOnOptionChangedListener(OnOptionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Resolved for each adapter, so the title follows the language active when the screen opens.
     */
    private String[] options = new String[] {
            Bit4Application.getAppContext().getString(R.string.find_your_smartphone),
    };

    /**
     * The row count comes from the options array, which has one entry.
     */
    public int getCount() {
        return options.length;
    }

    public Object getItem(int i) {
        return options[i];
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Maps a row to its saved on/off state. Rows without a case read as off.
     */
    private boolean isOptionEnabled(int index) {
        switch (index) {
            case 0:
                return PrefUtils.getToggleStatusFindMeYourSmartphone();

            default:
                return false;
        }
    }

    public View getView(final int position, final View convertView, ViewGroup parent) {
        Context appContext = Bit4Application.getAppContext();

        // A recycled view is reused, and every field is set again below.
        View view = convertView;
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.table_cell_title_subtitle_switch, parent, false);
        }

        TextView titleTextView = view.findViewById(com.belvovio.firmafacil.ecuador.R.id.cellTitle);
        titleTextView.setText(options[position]);

        // Rows 0 and 1 get a switch, and only row 0 gets the battery subtitle.
        if (position <= 1) {
            if (position == 0) {
                TextView descriptionTextView = view.findViewById(com.belvovio.firmafacil.ecuador.R.id.cellSubTitle);
                descriptionTextView.setText(R.string.device_battery_consumption);

            }

            final SwitchCompat switchOption = view.findViewById(com.belvovio.firmafacil.ecuador.R.id.cellSwitch);
            // Set on every bind so that a recycled switch shows the saved state instead of its
            // last one.
            switchOption.setChecked(isOptionEnabled(position));
            // The click arrives after the switch has toggled, so isChecked gives the new state. A
            // listener must be set before the user taps.
            switchOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (position) {
                        case 0:
                            listener.onFindSmartphoneOnOptionChanged(switchOption.isChecked());
                            break;
                    }
                }
            });
        }

        return view;
    }
}
