/*
 * Lists the DeviceAlarm entries of the DeviceConfiguration inherited from DeviceAbstractAdapter,
 * one cell per alarm. Each cell has an alarm icon, a "start - end" title and a week-day summary
 * from weekDayMaskToString. The count and each row are read from the configuration's alarm list on
 * every call, so the screen matches that list only after the host triggers a redraw. Tapping a row
 * passes its position to OnPowerOnSchedulingSelectListener as the alarm index.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceConfiguration;

import java.util.Locale;

public class PowerOnSchedulingListAdapter extends DeviceAbstractAdapter {
    public interface OnPowerOnSchedulingSelectListener {
        void onPowerOnSchedulingSelected(int alarmIndex);
    }

    private OnPowerOnSchedulingSelectListener listener;

    public PowerOnSchedulingListAdapter(DeviceConfiguration deviceConfiguration) {
        super(deviceConfiguration);
    }

    public void setOnPowerOnSchedulingSelectListener(OnPowerOnSchedulingSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The row count follows the alarm list's size directly, and an empty list gives no rows.
        return deviceConfiguration.getDeviceAlarms().size();
    }

    @Override
    public Object getItem(int i) {
        return deviceConfiguration.getDeviceAlarms().get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) Bit4Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.table_cell_image_title_subtitle_more, parent, false);
        }

        // For a null entry the cell is returned as it is: a new cell stays blank, and a recycled
        // one keeps the previous alarm's text and touch listener.
        final DeviceAlarm deviceAlarm = deviceConfiguration.getDeviceAlarms().get(position);
        if (null == deviceAlarm) {
            return convertView;
        }

        ImageView imageView = convertView.findViewById(R.id.cellImage);
        imageView.setImageResource(R.drawable.ic_cell_alarm);

        TextView titleTextView = convertView.findViewById(com.belvovio.firmafacil.ecuador.R.id.cellTitle);
        TextView subtitleTextView = convertView.findViewById(com.belvovio.firmafacil.ecuador.R.id.cellSubTitle);
        // The title joins the start and end times with " - ", each as its toString text.
        titleTextView.setText(String.format(Locale.getDefault(), "%s - %s", deviceAlarm.getStartTime().toString(), deviceAlarm.getEndTime().toString()));
        subtitleTextView.setText(deviceAlarm.weekDayMaskToString());

        // The index passed out is the list position, used by the listener as the alarm index; it
        // fires at the end of a tap (a scroll ends in a cancel), and the touch is not consumed.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (listener != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    listener.onPowerOnSchedulingSelected(position);
                }


                return false;
            }
        });

        return convertView;
    }
}
