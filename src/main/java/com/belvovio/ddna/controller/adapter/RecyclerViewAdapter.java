/*
 * Feeds a RecyclerView with Bluetooth devices from a scan, as addDevice, removeDevice and clear
 * change the list. With no devices it still reports one row, drawn with a placeholder layout, so
 * the view type depends only on whether any device is present. Each device row shows the name,
 * grey when the device is disabled, and an icon chosen by name prefix. A click on an enabled row
 * sends the device to the ProfileTypeSelection listener. onBindViewHolder stores the device in the
 * holder, and the holder's click handler reads it from there.
 */
package com.belvovio.ddna.controller.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.DeviceInfoComparator;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.view.ProfileTypeSelection;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Placeholder type, used when the list is empty, versus the device-row type.
     */
    private static final int VIEW_TYPE_EMPTY_LIST_PLACEHOLDER = 0;
    private static final int VIEW_TYPE_OBJECT_VIEW = 1;

    private DeviceInfoComparator deviceInfoComparator = new DeviceInfoComparator();


    private List<BluetoothScanner.BluetoothDeviceInfo> devices = new ArrayList<>();
    private ProfileTypeSelection.OnDeviceClickedCompleteListener listener;

    /**
     * The Activity is not kept, because layouts are inflated from the parent's context.
     */
    public RecyclerViewAdapter(Activity context, ProfileTypeSelection.OnDeviceClickedCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // All positions share one type: placeholder when the list is empty, device row otherwise.
        return devices.size() > 0 ? VIEW_TYPE_OBJECT_VIEW : VIEW_TYPE_EMPTY_LIST_PLACEHOLDER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;


        if (viewType == VIEW_TYPE_OBJECT_VIEW) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device_add_scanner, parent, false);
            holder = new DeviceViewHolder(v, listener);

        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device_placeholder, parent, false);
            holder = new PlaceHolderView(v);
        }

        return holder;


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Placeholder holders need no binding, and a position past the end of the device list is
        // left as it is.
        if (holder.getItemViewType() == VIEW_TYPE_OBJECT_VIEW && devices.size() > position) {

            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
            // This must be set on every bind, because the click handler created in the holder's
            // constructor reads this field.
            deviceViewHolder.device = devices.get(position);

            final TextView name = deviceViewHolder.getLinearLayout().findViewById(R.id.device_name_textView);

            BluetoothScanner.BluetoothDeviceInfo dev = devices.get(position);

            name.setText(dev.getName());
            // Disabled devices are grey; a recycled holder gets the dark text back for an enabled
            // one.
            name.setTextColor(dev.isDisabled() ? Color.LTGRAY : name.getContext().getColor(R.color.textDark));

            // The icon is picked by device-name prefix; other names get the reader icon the layout
            // starts with.
            if (deviceViewHolder.device != null && (deviceViewHolder.device.getName().startsWith(Constants.DDNA_KEY) || deviceViewHolder.device.getName().startsWith(Constants.DDNA_KEY2))) {
                ((ImageView) deviceViewHolder.itemView.findViewById(com.belvovio.firmafacil.ecuador.R.id.profile_image)).setImageResource(R.drawable.ddna_dark);
            } else {
                ((ImageView) deviceViewHolder.itemView.findViewById(com.belvovio.firmafacil.ecuador.R.id.profile_image)).setImageResource(R.drawable.minilectorblue);
            }

        }
    }

    @Override
    public int getItemCount() {
        // At least 1 so the placeholder shows: 0 devices gives 1 row, and 3 devices give 3 rows.
        return Math.max(1, devices.size());
    }

    /**
     * A device already present by equals is replaced in place without a notify, so its row shows
     * the new data only the next time it is bound.
     */
    public void addDevice(BluetoothScanner.BluetoothDeviceInfo d) {
        if (!this.devices.contains(d)) {
            this.devices.add(d);
            notifyDataSetChanged();
        } else {
            int pos = this.devices.indexOf(d);
            devices.set(pos, d);
        }
    }

    public void removeDevice(BluetoothScanner.BluetoothDeviceInfo d) {
        int pos = this.devices.indexOf(d);
        if (pos > -1) {
            devices.remove(pos);
            // When the last device is removed, the count stays 1 and the row becomes the
            // placeholder, so the whole list is redrawn.
            if (devices.isEmpty())
                notifyDataSetChanged();
            else
                notifyItemRemoved(pos);
        }
    }

    /**
     * Emptying the list brings back the single placeholder row.
     */
    public void clear() {
        this.devices.clear();
        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int i) {
        if (devices.isEmpty()) return 0;
        return 1;
    }

    public static class PlaceHolderView extends RecyclerView.ViewHolder {

        public PlaceHolderView(View v) {
            super(v);
        }

    }

    /**
     * Holds the device bound last, so the click handler follows recycling rather than a captured
     * item.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout linearLayout;
        private BluetoothScanner.BluetoothDeviceInfo device;

        public DeviceViewHolder(View v, final ProfileTypeSelection.OnDeviceClickedCompleteListener listener) {
            super(v);
            // One listener is set per holder when it is created. It reads the current device
            // field, and clicks on a disabled device are ignored.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.error("RecyclerView", "Clicked");
                    if (!device.isDisabled())
                        listener.onComplete(null, device);
                }
            });

            // Looked up once and kept so that each bind can reach the name view.
            linearLayout = v.findViewById(R.id.device_layout);


        }

        public LinearLayout getLinearLayout() {
            return linearLayout;
        }
    }
}
