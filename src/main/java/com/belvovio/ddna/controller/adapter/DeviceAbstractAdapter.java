package com.belvovio.ddna.controller.adapter;

import android.widget.BaseAdapter;

import com.belvovio.ddna.model.DeviceConfiguration;

/**
 * Base of the lists showing the DigitalDNA key's configuration.
 */
public abstract class DeviceAbstractAdapter extends BaseAdapter {

    protected DeviceConfiguration deviceConfiguration;

    public DeviceAbstractAdapter(DeviceConfiguration deviceConfiguration) {
        // Called during construction, before any observer is registered, so the notify here has no
        // effect.
        setDeviceConfiguration(deviceConfiguration);
    }

    /** Shows the given configuration; the list is redrawn. */
    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
        notifyDataSetChanged();
    }
}
