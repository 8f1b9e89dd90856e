/*
 * Adapts a list of Bluetooth devices for a spinner or list, one row per device showing its name.
 * setDevices replaces the whole list with only the entries whose isPairing() is true. addDevice
 * and removeDevice edit it one device at a time, matching by equals. Each change calls
 * notifyDataSetChanged so the widget redraws. loadDevices attaches a new adapter to a Spinner and
 * then fills it.
 */
package com.belvovio.ddna.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.model.BluetoothDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class LocalDevicesAdapter extends BaseAdapter {
    private Activity context;
    private List<BluetoothDeviceInfo> devices;
    private BluetoothDeviceInfo selectedDevice = null;

    public LocalDevicesAdapter(Activity context) {
        super();
        this.context = context;
        devices = new ArrayList<>();
    }

    /**
     * Builds a new list, so later changes to the caller's list do not show here. Devices that are
     * not pairing are dropped.
     */
    public void setDevices(List<BluetoothDeviceInfo> devices) {
        this.devices = new ArrayList<>();
        for (BluetoothDeviceInfo d : devices) {
            if (d.isPairing()) {
                this.devices.add(d);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A device already present by equals is removed and appended, so the list holds no duplicates
     * and the newest instance sits at the end.
     */
    public void addDevice(BluetoothDeviceInfo d) {
        if (!this.devices.contains(d)) {
            this.devices.add(d);
        } else {
            this.devices.remove(d);
            this.devices.add(d);
        }
        notifyDataSetChanged();
    }

    public void removeDevice(BluetoothDeviceInfo d) {
        if (this.devices.contains(d)) {
            this.devices.remove(d);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are inflated once and then reused, with the name rebound on each call. FontUtils
        // runs only at inflation, because a reused view keeps its fonts.
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_device_add_scanner, null);
            FontUtils.setAllTextView(view, context);
        }
        ((TextView) view.findViewById(R.id.device_name_textView)).setText(devices.get(i).getName());
        // Highlighting runs only when a selected device is set. Each row's image is then marked
        // selected only when its device equals that one.
        if (selectedDevice != null)
        {
            if (selectedDevice.equals(devices.get(i)))
                view.findViewById(com.belvovio.firmafacil.ecuador.R.id.profile_image).setSelected(true);
            else
                view.findViewById(com.belvovio.firmafacil.ecuador.R.id.profile_image).setSelected(false);

        }

        return view;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    public static void loadDevices(Activity context, Spinner spinner, List<BluetoothDeviceInfo> devices) {
        LocalDevicesAdapter adapter = new LocalDevicesAdapter(context);
        // The adapter is attached first; setDevices then fills it and notifies the spinner.
        spinner.setAdapter(adapter);
        adapter.setDevices(devices);
    }
}
