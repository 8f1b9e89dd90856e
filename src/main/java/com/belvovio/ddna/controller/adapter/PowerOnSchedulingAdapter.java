/*
 * Backs a two-row list for one power-on interval. Row 0 shows the DeviceAlarm's start time and row
 * 1 its end time, each as its toString text. Tapping a row calls the matching
 * OnPowerOnIntervalSelectListener method. The host passes a changed alarm back through
 * setDeviceAlarm, which redraws both rows.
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
import com.belvovio.ddna.model.DeviceAlarm;

public class PowerOnSchedulingAdapter extends BaseAdapter {
    public interface OnPowerOnIntervalSelectListener {
        void onStartTimeSelected();

        void onEndTimeSelected();
    }

    /**
     * Must be non-null before the list draws, because getView reads its start and end times
     * directly.
     */
    private DeviceAlarm deviceAlarm;

    private OnPowerOnIntervalSelectListener listener;

    public PowerOnSchedulingAdapter(DeviceAlarm deviceAlarm) {
        this.deviceAlarm = deviceAlarm;
    }

    public void setDeviceAlarm(DeviceAlarm deviceAlarm) {
        this.deviceAlarm = deviceAlarm;
        notifyDataSetChanged();
    }

    public void setOnPowerOnIntervalSelectListener(OnPowerOnIntervalSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Fixed rows: position 0 is the start time and any other position is the end time.
        return 2;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled cells are allowed, because the title, the detail and the touch listener are all
        // rebound on every call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) Bit4Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.table_cell_title_detail_more, parent, false);
        }

        TextView titleTextView = convertView.findViewById(com.belvovio.firmafacil.ecuador.R.id.cellTitle);
        // The string resource id is resolved by setText, so the title follows the active language.
        titleTextView.setText(position == 0 ? R.string.start : R.string.end);

        TextView detailTextView = convertView.findViewById(com.belvovio.firmafacil.ecuador.R.id.cellDetail);
        detailTextView.setText(position == 0 ? deviceAlarm.getStartTime().toString() : deviceAlarm.getEndTime().toString());

        // A new touch listener replaces the old one each bind, so a recycled view reports its
        // current position. Returning false lets the touch pass on; only the end of a tap calls
        // the listener (a scroll ends in a cancel).
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (listener != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Position 0 reports the start, and every other position reports the end.
                    if (position == 0) {
                        listener.onStartTimeSelected();
                    } else {
                        listener.onEndTimeSelected();
                    }
                }


                return false;
            }
        });

        return convertView;
    }
}
