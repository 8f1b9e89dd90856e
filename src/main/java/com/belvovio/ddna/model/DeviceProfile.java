/*
 * Ties a profile to a token reached through the shared CryptokiProvider: every token operation
 * first selects the device by the profile's name, then calls the provider. The PIN length bounds
 * start at 4 and 16; reloadCertificates replaces them with the token's own range and refreshes the
 * certificate list, and validatePin and the constraints text read those bounds. serialize adds the
 * address and bounds to Profile's JSON, and the JSON constructor reads them back as required keys,
 * throwing if any is missing.
 */
package com.belvovio.ddna.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.digitsign.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * {@link Profile} of a token in a Bluetooth reader (name and address of the reader); its keys are
 * used through {@link CryptokiProvider}.
 */
public class DeviceProfile extends Profile {

    private static final String JSON_ADDRESS = "address";
    private static final String JSON_MIN_PIN = "minPinLength";
    private static final String JSON_MAX_PIN = "maxPinLength";

    private final String address;
    private long minPinLength = 4;
    private long maxPinLength = 16;

    public DeviceProfile(String name, String address) {
        super(name);
        this.address = address;
    }

    public DeviceProfile(JSONObject json) throws JSONException, IOException, ClassNotFoundException {
        super(json);
        address = json.getString(JSON_ADDRESS);
        minPinLength = json.getLong(JSON_MIN_PIN);
        maxPinLength = json.getLong(JSON_MAX_PIN);
    }

    public String getAddress() {
        return address;
    }

    @Override
    public JSONObject serialize() throws IOException, JSONException {
        JSONObject json = super.serialize();
        json.put(JSON_ADDRESS, address);
        json.put(JSON_MIN_PIN, minPinLength);
        json.put(JSON_MAX_PIN, maxPinLength);
        return json;
    }

    /**
     * Runs before each token operation because the provider is one shared instance; the device is
     * selected by the profile's name, not by the stored address.
     */
    private CryptokiProvider token() throws CryptokiException {
        CryptokiProvider provider = CryptokiProvider.getInstance();
        provider.setDevice(Bit4Application.getAppContext(), name);
        return provider;
    }

    @Override
    public Drawable getIcon() {
        return Bit4Application.getAppContext().getDrawable(R.drawable.minilectorblue);
    }

    @Override
    public boolean validatePin(String pin) {
        // The bounds are inclusive: with the defaults a 4-character PIN passes and a 17-character
        // one fails.
        return pin.length() >= minPinLength && pin.length() <= maxPinLength;
    }

    @Override
    public String pinConstraintsDescription() {
        return Bit4Application.getAppContext().getString(R.string.pin_constraints_token, minPinLength, maxPinLength);
    }

    @Override
    public void reloadCertificates() throws Exception {
        Context context = Bit4Application.getAppContext();
        CryptokiProvider provider = token();
        // The bounds are updated before the certificates are read; range[0] is taken as the
        // minimum and range[1] as the maximum.
        long[] range = provider.getPinLengthRange(context);
        minPinLength = range[0];
        maxPinLength = range[1];
        // The list is cleared before getCertificates runs, so if that call throws the profile is
        // left with no certificates.
        certificates.clear();
        certificates.addAll(provider.getCertificates(context));
    }

    @Override
    public boolean changePin(String oldPin, String newPin) throws Exception {
        // Failures arrive as exceptions from the provider; when the call returns, the result is
        // always true.
        token().changePin(Bit4Application.getAppContext(), oldPin, newPin);
        return true;
    }

    @Override
    public boolean unlockPin(String puk, String newPin) throws Exception {
        token().unlockPin(Bit4Application.getAppContext(), puk, newPin);
        return true;
    }

    @Override
    public Utils.SignCallbackResult signBuffer(byte[] data, byte[] transactionData) {
        try {
            CryptokiCertificate certificate = getSignCertificate();
            // Without a usable certificate, status 0x82 comes back with no signature and the token
            // is not touched.
            if (certificate == null) return new Utils.SignCallbackResult("", 0x82, null, 0);
            CryptokiProvider provider = token();
            // The PIN stored on the profile is passed to the provider before signing; currentOtp
            // is not used by this method.
            provider.setPin(pin);
            byte[] signature = provider.sign(Bit4Application.getAppContext(), certificate.getCkaId(), data);
            return new Utils.SignCallbackResult("", 0, signature, signature.length);
        } catch (CryptokiException e) {
            // Only CryptokiException becomes a result, carrying its message and its code narrowed
            // to int; any other exception propagates.
            return new Utils.SignCallbackResult(e.getMessage(), (int) e.getCode(), null, 0);
        }
    }
}
