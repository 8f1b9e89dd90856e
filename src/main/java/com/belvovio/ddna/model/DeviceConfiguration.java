/*
 * Groups the key's settings into one Serializable object whose three parts are created once and
 * never replaced; callers change them in place through the returned list and objects.
 */
package com.belvovio.ddna.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The DigitalDNA key's settings: power-on intervals, energy profile and audio options.
 */
public class DeviceConfiguration implements Serializable {

    /**
     * The live list is returned, so adding or removing through getDeviceAlarms changes this
     * configuration.
     */
    private final List<DeviceAlarm> deviceAlarms = new ArrayList<>();
    private final EnergyProfile energyProfile = new EnergyProfile(EnergyProfile.Type.USUAL);
    private final AudioOptions audioOptions = new AudioOptions();

    public List<DeviceAlarm> getDeviceAlarms() {
        return deviceAlarms;
    }

    public EnergyProfile getEnergyProfile() {
        return energyProfile;
    }

    public AudioOptions getAudioOptions() {
        return audioOptions;
    }
}
