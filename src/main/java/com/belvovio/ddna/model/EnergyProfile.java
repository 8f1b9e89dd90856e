package com.belvovio.ddna.model;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;

import java.io.Serializable;

/**
 * How long the DigitalDNA key stays on when unused: a preset, or a custom number of minutes.
 */
public class EnergyProfile implements Serializable {

    public enum Type {
        USUAL(Constants.USUAL_ENERGY_PROFILE, R.string.energy_profile_usual),
        FREQUENT(Constants.FREQUENT_ENERGY_PROFILE, R.string.energy_profile_frequent),
        OCCASIONAL(Constants.OCCASIONAL_ENERGY_PROFILE, R.string.energy_profile_occasional),
        /**
         * CUSTOM's minutes are used only when a profile is first created as custom.
         */
        CUSTOM(Constants.USUAL_ENERGY_PROFILE, R.string.energy_profile_custom);

        final int minutes;
        final int label;

        Type(int minutes, int label) {
            this.minutes = minutes;
            this.label = label;
        }
    }

    private Type type;
    private int minutes;

    public EnergyProfile(Type type) {
        setType(type);
    }

    public Type getType() {
        return type;
    }

    /** A preset takes its own minutes; the custom profile keeps the current ones. */
    public void setType(Type type) {
        // this.type is null only inside the constructor, so a profile created as CUSTOM still gets
        // minutes. Switching to CUSTOM later keeps the current minutes.
        if (type != Type.CUSTOM || this.type == null) minutes = type.minutes;
        this.type = type;
    }

    public int getMinutes() {
        return minutes;
    }

    /** Custom minutes: the profile becomes the custom one. */
    public void setMinutes(int minutes) {
        // Any value makes the profile custom, even one equal to a preset's minutes.
        this.type = Type.CUSTOM;
        this.minutes = minutes;
    }

    public String getProfileName() {
        return Bit4Application.getAppContext().getString(type.label);
    }
}
