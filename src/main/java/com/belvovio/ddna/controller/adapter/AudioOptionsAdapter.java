/*
 * Backs a four-row list of labeled switches that mirror the AudioOptions of a DeviceConfiguration.
 * Labels are resolved once for all instances in a static initializer, each bind sets a switch from
 * the current configuration, and a tap reports the switch's new state to the registered listener
 * through the callback that matches the row's position. setDeviceConfiguration swaps the
 * configuration and triggers a rebind so the switches pick up the new values.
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
import com.belvovio.ddna.model.AudioOptions;
import com.belvovio.ddna.model.DeviceConfiguration;

public class AudioOptionsAdapter extends BaseAdapter {

    private OnOptionChangedListener listener;
    private static String[] options;
    private DeviceConfiguration deviceConfiguration;

    static {
        // Runs on first use of the class, so the application context must already exist; labels
        // are resolved once, in the locale current at that moment. Their order, 0 to 3, matches
        // the indexes in onClick and isOptionEnabled.
        options = new String[]{Bit4Application.getAppContext().getString(R.string.turn_on),
                Bit4Application.getAppContext().getString(R.string.turn_off),
                Bit4Application.getAppContext().getString(R.string.start_pairing),
                Bit4Application.getAppContext().getString(R.string.end_pairing)};
    }

    public AudioOptionsAdapter(DeviceConfiguration deviceConfiguration){
        this.deviceConfiguration = deviceConfiguration;
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = Bit4Application.getAppContext();
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.table_cell_title_switch, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.cellTitle);
        textView.setText(options[position]);
        final SwitchCompat switchAudio = convertView.findViewById(R.id.cellSwitch);
        // The state is set before the click listener is attached, and setChecked does not fire a
        // click listener, so binding never reports a change. Replacing the listener on each bind
        // makes a recycled row report its current position.
        switchAudio.setChecked(isOptionEnabled(position));
        switchAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SwitchCompat toggles before its click listener runs, so isChecked already gives
                // the new state. The listener is called without a null check, so
                // setOnOptionChangedListener must run before the user can tap.
                switch (position) {
                    case 0:
                        listener.onPowerOnOptionChanged(switchAudio.isChecked());
                        break;
                    case 1:
                        listener.onPowerOffOptionChanged(switchAudio.isChecked());
                        break;
                    case 2:
                        listener.onStartPairingOptionChanged(switchAudio.isChecked());
                        break;
                    default:
                        listener.onEndPairingOptionChanged(switchAudio.isChecked());
                        break;
                }
            }
        });
        return convertView;
    }

    public void setOnOptionChangedListener(OnOptionChangedListener listener){
        this.listener = listener;
    }

    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration){
        this.deviceConfiguration = deviceConfiguration;
        // Rebinding the visible rows makes each switch read the new configuration.
        notifyDataSetChanged();
    }


    /**
     * Dereferences the configuration and its AudioOptions on every bind, so neither may be null
     * while the list is shown; an index outside 0 to 3 yields false.
     */
    private boolean isOptionEnabled(int optionIndex) {
        AudioOptions audioOptions = deviceConfiguration.getAudioOptions();
        switch (optionIndex) {
            case 0:
                return audioOptions.isTurnOnEnabled();
            case 1:
                return audioOptions.isTurnOffEnabled();
            case 2:
                return audioOptions.isStartPairingEnabled();
            case 3:
                return audioOptions.isEndPairingEnabled();
            default:
                return false;
        }
    }

    public interface OnOptionChangedListener {
        void onPowerOnOptionChanged(boolean enabled);
        void onPowerOffOptionChanged(boolean enabled);
        void onStartPairingOptionChanged(boolean enabled);
        void onEndPairingOptionChanged(boolean enabled);
    }
}
