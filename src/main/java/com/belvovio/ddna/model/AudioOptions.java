/*
 * Holds four on/off flags, one for each key event (power on, power off, pairing start, pairing
 * end), each read and written through its own getter and setter. It is Serializable, so it can
 * travel inside DeviceConfiguration.
 */
package com.belvovio.ddna.model;

import java.io.Serializable;

/**
 * Which events the DigitalDNA key plays a sound for.
 */
public class AudioOptions implements Serializable {

    /**
     * All four flags start true, so a new configuration plays every sound until a setter turns one
     * off.
     */
    private boolean turnOn = true;
    private boolean turnOff = true;
    private boolean startPairing = true;
    private boolean endPairing = true;

    public boolean isTurnOnEnabled() {
        return turnOn;
    }

    public void setTurnOnEnabled(boolean enabled) {
        turnOn = enabled;
    }

    public boolean isTurnOffEnabled() {
        return turnOff;
    }

    public void setTurnOffEnabled(boolean enabled) {
        turnOff = enabled;
    }

    public boolean isStartPairingEnabled() {
        return startPairing;
    }

    public void setStartPairingEnabled(boolean enabled) {
        startPairing = enabled;
    }

    public boolean isEndPairingEnabled() {
        return endPairing;
    }

    public void setEndPairingEnabled(boolean enabled) {
        endPairing = enabled;
    }
}
