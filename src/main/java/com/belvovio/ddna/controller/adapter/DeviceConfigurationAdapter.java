/*
 * Fills a three-row settings list, with power-on scheduling, energy profile and audio, each
 * showing an icon, a title and an optional detail line. setDeviceConfiguration derives the detail
 * texts from the configuration before passing it to the superclass, and getView reads them to
 * decide whether the detail line is shown. A row click is routed by position to the matching
 * callback, but only when a listener is registered.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.DeviceConfiguration;

import java.util.Locale;

public class DeviceConfigurationAdapter extends DeviceAbstractAdapter {

    private OnClickItemListener listener;
    /**
     * Parallel arrays indexed by row: 0 turn-on with the alarm icon, 1 energy profile with the
     * battery icon, 2 audio with the audio icon.
     */
    private static int[] imageResources;
    private static String[] titles;
    /**
     * Filled only by setDeviceConfiguration, which getView depends on, so that method must have
     * run before the first bind. Index 2 is never assigned here, so the audio row's detail stays
     * null and hidden.
     */
    private String[] details;

    static {
        Context context = Bit4Application.getAppContext();
        titles = new String[]{context.getString(R.string.turn_on),
                context.getString(R.string.energy_profile),
                context.getString(R.string.audio)};

        imageResources = new int[]{R.drawable.ic_cell_alarm, R.drawable.ic_cell_battery_saving, R.drawable.ic_cell_audio};
    }

    public DeviceConfigurationAdapter(DeviceConfiguration deviceConfiguration) {
        super(deviceConfiguration);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) Bit4Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.table_cell_image_title_detail_more, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.cellImage);
        TextView titleTextView = convertView.findViewById(R.id.cellTitle);

        TextView detailTextView = convertView.findViewById(R.id.cellDetail);
        imageView.setImageResource(imageResources[position]);
        titleTextView.setText(titles[position]);
        // A reused row shows its detail again once the detail is non-empty.
        if (details[position] == null || details[position].equals(""))
            detailTextView.setVisibility(View.GONE);
        else
            detailTextView.setVisibility(View.VISIBLE);
        // A null detail is shown as empty text.
        detailTextView.setText(details[position]);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so it may be registered after the
                // rows are bound.
                if (listener != null) {
                    switch (position) {
                        case 0:
                            listener.onPowerOnIntervalItem();
                            break;
                        case 1:
                            listener.onEnergyProfileItem();
                            break;
                        case 2:
                            listener.onAudioItem();
                            break;
                    }
                }
            }
        });
        return convertView;
    }

    @Override
    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        // A fresh array on each call clears stale details; with zero alarms details[0] stays null
        // and the row hides its detail rather than showing a count.
        details = new String[3];
        Context context = Bit4Application.getAppContext();
        int s = deviceConfiguration.getDeviceAlarms().size();
        if (s > 0)
            details[0] = String.format(Locale.getDefault(), "%d %s", s, (s == 1) ? context.getString(R.string.element) : context.getString(R.string.elements));
        details[1] = deviceConfiguration.getEnergyProfile().getProfileName();
        // Called last, so the new details are ready before the superclass receives the
        // configuration.
        super.setDeviceConfiguration(deviceConfiguration);
    }

    public void setOnClickItemListener(OnClickItemListener listener){
        this.listener = listener;
    }

    public interface OnClickItemListener {
        void onPowerOnIntervalItem();
        void onEnergyProfileItem();
        void onAudioItem();
    }
}
