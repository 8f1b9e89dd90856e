/*
 * Reuses all of DeviceProfile's token handling (PIN range, certificates, PIN change and unlock,
 * signing) and differs only in the icon it returns. Profile.equals compares classes, so this never
 * equals a plain DeviceProfile of the same name.
 */
package com.belvovio.ddna.model;

import android.graphics.drawable.Drawable;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * {@link DeviceProfile} of a DigitalDNA key (the Bluetooth key with its own token).
 */
public class DDNAKeyBit4idProfile extends DeviceProfile {

    public DDNAKeyBit4idProfile(String name, String address) {
        super(name, address);
    }

    /**
     * Hands the stored JSON straight to DeviceProfile; this type adds no keys of its own.
     */
    public DDNAKeyBit4idProfile(JSONObject json) throws JSONException, IOException, ClassNotFoundException {
        super(json);
    }

    @Override
    public Drawable getIcon() {
        return Bit4Application.getAppContext().getDrawable(R.drawable.ddna_dark);
    }
}
