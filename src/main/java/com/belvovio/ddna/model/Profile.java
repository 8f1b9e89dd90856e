/*
 * Base of every signing identity. It holds the name, PIN, auth method, flags, certificates,
 * selected certificate and graphic-signature settings, and leaves token access (icon, PIN rules,
 * reload, PIN change and unlock, signing) to subclasses. serialize and the JSON constructor are a
 * matched pair: plain values go in as JSON values, while the certificate list, the selected
 * certificate and the graphic settings go through Java serialization and base64 in write and read.
 * Subclass constructors call super(json) first and then read their own keys, just as subclass
 * serialize methods add to super.serialize().
 */
package com.belvovio.ddna.model;

import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.digitsign.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A signing identity: a token in a reader ({@link DeviceProfile}) or a cloud account
 * ({@link RemoteProfile}), with its certificates, PIN and settings. {@link #serialize()} gives the
 * stored JSON, which the subclass's JSONObject constructor reads back.
 */
public abstract class Profile implements Serializable {

    private static final String JSON_NAME = "name";
    private static final String JSON_PIN = "pin";
    private static final String JSON_AUTH_METHOD = "authMethod";
    private static final String JSON_ENABLED = "enabled";
    private static final String JSON_WEB_UNLOCK = "webUnlock";
    private static final String JSON_CERTIFICATES = "certificates";
    private static final String JSON_SELECTED = "selectedCertificate";
    private static final String JSON_GRAPHIC = "graphicSignatureConfig";

    protected String name;
    protected String pin;
    /**
     * Set through setCurrentOtp and readable by subclasses; it is neither serialized nor read
     * back, so it does not survive a save and load.
     */
    protected String currentOtp;
    /**
     * Never null after construction, because the JSON constructor replaces a missing stored list
     * with an empty one.
     */
    protected List<CryptokiCertificate> certificates = new ArrayList<>();
    private String authMethod = "pin";
    private Boolean enabled = true;
    /**
     * Unlike enabled, this has no default: null means unset, and that null survives a round trip
     * because the key is then left out.
     */
    private Boolean webUnlock;
    private CryptokiCertificate selectedCertificate;
    private GraphicSignatureModel graphicSignatureConfig;

    public Profile(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public Profile(JSONObject json) throws JSONException, IOException, ClassNotFoundException {
        name = json.getString(JSON_NAME);
        // org.json's put leaves out a key whose value is null, so a profile saved without a PIN
        // has no "pin" key and reads back as null rather than as a string.
        pin = json.optString(JSON_PIN, null);
        authMethod = json.optString(JSON_AUTH_METHOD, "pin");
        enabled = json.optBoolean(JSON_ENABLED, true);
        // has is checked first so that an absent key gives null instead of false.
        webUnlock = json.has(JSON_WEB_UNLOCK) ? json.getBoolean(JSON_WEB_UNLOCK) : null;
        // The unchecked cast relies on serialize having written an ArrayList of certificates under
        // this key.
        certificates = (List<CryptokiCertificate>) read(json.optString(JSON_CERTIFICATES, null));
        if (certificates == null) certificates = new ArrayList<>();
        selectedCertificate = (CryptokiCertificate) read(json.optString(JSON_SELECTED, null));
        graphicSignatureConfig = (GraphicSignatureModel) read(json.optString(JSON_GRAPHIC, null));
    }

    public JSONObject serialize() throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_NAME, name);
        json.put(JSON_PIN, pin);
        json.put(JSON_AUTH_METHOD, authMethod);
        json.put(JSON_ENABLED, enabled);
        json.put(JSON_WEB_UNLOCK, webUnlock);
        // The list is copied into an ArrayList because write takes a Serializable and List is not
        // one; the copy also fixes the concrete class that read gets back.
        json.put(JSON_CERTIFICATES, write(new ArrayList<>(certificates)));
        json.put(JSON_SELECTED, write(selectedCertificate));
        json.put(JSON_GRAPHIC, write(graphicSignatureConfig));
        return json;
    }

    /**
     * A null value maps to a null string, so put leaves the key out and read later gets null back
     * for it.
     */
    private static String write(Serializable value) throws IOException {
        if (value == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        // NO_WRAP keeps the base64 on one line, and read decodes with the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reverses write; a missing key gives null, while bad base64 or a class that cannot be loaded
     * surfaces as an exception from the JSON constructor.
     */
    private static Object read(String value) throws IOException, ClassNotFoundException {
        if (value == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)))) {
            return in.readObject();
        }
    }

    public String getName() {
        return name;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setCurrentOtp(String currentOtp) {
        this.currentOtp = currentOtp;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getWebUnlock() {
        return webUnlock;
    }

    public void setWebUnlock(Boolean webUnlock) {
        this.webUnlock = webUnlock;
    }

    public List<CryptokiCertificate> getCertificates() {
        return certificates;
    }

    public CryptokiCertificate getSelectedCertificate() {
        return selectedCertificate;
    }

    public void setSelectedCertificate(CryptokiCertificate selectedCertificate) {
        this.selectedCertificate = selectedCertificate;
    }

    public GraphicSignatureModel getGraphicSignatureConfig() {
        // Created on first access, so callers never see null; a profile whose settings were never
        // read still saves without this key.
        if (graphicSignatureConfig == null) graphicSignatureConfig = new GraphicSignatureModel();
        return graphicSignatureConfig;
    }

    /** The chosen certificate, else the first one fit for signing; null when there is none. */
    public CryptokiCertificate getSignCertificate() throws CryptokiException {
        // A selected certificate wins even if it is not marked for digital signature; e.g. with
        // none selected and certificates [auth-only, signing], the second one is returned.
        if (selectedCertificate != null) return selectedCertificate;
        for (CryptokiCertificate c : certificates) if (c.isForDigitalSignature()) return c;
        return null;
    }

    /** The chosen certificate, else the first one fit for client authentication. */
    public CryptokiCertificate getAuthCertificate() throws CryptokiException {
        // Same order as getSignCertificate but filtered for client authentication, so a selected
        // certificate serves both uses.
        if (selectedCertificate != null) return selectedCertificate;
        for (CryptokiCertificate c : certificates) if (c.isForClientAuthentication()) return c;
        return null;
    }

    public abstract Drawable getIcon();

    public abstract boolean validatePin(String pin);

    public abstract String pinConstraintsDescription();

    /** Reads the certificates again from where the keys are. */
    public abstract void reloadCertificates() throws Exception;

    public abstract boolean changePin(String oldPin, String newPin) throws Exception;

    public abstract boolean unlockPin(String puk, String newPin) throws Exception;

    /**
     * Signs data (for RSA: the DigestInfo-encoded digest, padded PKCS#1 v1.5 by the key holder) with
     * the signing certificate's key, using the PIN (and OTP) set on the profile.
     */
    public abstract Utils.SignCallbackResult signBuffer(byte[] data, byte[] transactionData);

    @Override
    public boolean equals(Object obj) {
        // Two profiles are equal only when they have the exact same class and the same name, so a
        // DeviceProfile and a DDNAKeyBit4idProfile with one name differ; hashCode uses the name
        // alone, which stays consistent with this.
        return obj != null && obj.getClass() == getClass() && ((Profile) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
