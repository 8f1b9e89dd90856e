/*
 * Shows a single row titled with the energy-profile label and detailed with the current profile's
 * name from the DeviceConfiguration. A touch that ends on the row notifies the registered
 * listener, and setDeviceConfiguration replaces the configuration and rebinds the row so the new
 * name appears.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.DeviceConfiguration;

public class EnergyProfileAdapter extends BaseAdapter {

    private OnProfileSelectedListener listener;
    /**
     * getView reads getEnergyProfile from it on every bind, so neither the configuration nor its
     * profile may be null while the row is shown.
     */
    private DeviceConfiguration deviceConfiguration;

    public EnergyProfileAdapter(DeviceConfiguration deviceConfiguration){
        this.deviceConfiguration = deviceConfiguration;
    }

    public void setOnProfileSelectedListener(OnProfileSelectedListener listener){
        this.listener = listener;
    }

    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration){
        this.deviceConfiguration = deviceConfiguration;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = Bit4Application.getAppContext();
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.table_cell_title_detail_more, parent, false);
        }

        TextView titleTextView = convertView.findViewById(R.id.cellTitle);
        TextView detailTextView = convertView.findViewById(R.id.cellDetail);
        titleTextView.setText(context.getString(R.string.energy_profile));
        // The name is re-read on each bind, so a rebind after setDeviceConfiguration shows the new
        // profile.
        detailTextView.setText(deviceConfiguration.getEnergyProfile().getProfileName());
        // Fires at the end of a tap (a scroll ends in a cancel), so one tap notifies the listener
        // once; returning false lets the row still handle the touch.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener is checked when the touch ends, so it may be set after the row is
                // bound; with no listener the touch passes through unchanged.
                if (listener != null && event.getAction() == MotionEvent.ACTION_UP)
                    listener.onProfileSelected();
                return false;
            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        // The list always has one row, so position is always 0 here.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // The row carries no item object, so callers cannot read data through getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnProfileSelectedListener {
        void onProfileSelected();
    }
}
