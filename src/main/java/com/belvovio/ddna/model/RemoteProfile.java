/*
 * Represents a signing profile whose certificates and keys live on a remote signing server,
 * reached with the profile name and an account password. Listing certificates, changing or
 * unlocking the PIN, and signing each pass the name and password to SignCloudServerUtils. Signing
 * also sends the inherited pin and the one-shot currentOtp. serialize adds the password and OTP
 * flag to the parent's JSON, and the JSON constructor reads them back, so both must keep the same
 * keys.
 */
package com.belvovio.ddna.model;

import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.exception.InvalidCredentialsException;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.SignCloudServerUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.digitsign.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Profile} implementation for cloud/remote profiles.
 */
public class RemoteProfile extends Profile {

    /* Used for JSON parsing */
    private static String JSON_PASSWORD = "password";
    private static String JSON_HAS_OTP_ENABLED = "hasOtpEnabled";

    /* Password of the cloud account corresponding to this profile. */
    private String password;
    private boolean hasOtpEnabled = false;

    /**
     * Passed unchanged to JSONGetObjectsRSA when reloadCertificates asks the server for this
     * profile's certificates.
     */
    public static String SERVER_CERTIFICATE_TYPE = "4";

    public RemoteProfile(String name, String password) {
        super(name);
        this.password = password;
    }

    /**
     * Both keys are read with getString and getBoolean, which throw JSONException when a key is
     * absent, so the JSON must come from this class's serialize.
     */
    public RemoteProfile(JSONObject jsonObject) throws JSONException, IOException, ClassNotFoundException {
        super(jsonObject);
        this.password = jsonObject.getString(JSON_PASSWORD);
        this.hasOtpEnabled = jsonObject.getBoolean(JSON_HAS_OTP_ENABLED);
    }

    public String getPassword() {
        return password;
    }

    public boolean isOtpEnabled() {
        return this.hasOtpEnabled;
    }

    public void setHasOtpEnabled(boolean hasOtpEnabled) {
        this.hasOtpEnabled = hasOtpEnabled;
    }

    @Override
    public JSONObject serialize() throws IOException, JSONException {
        JSONObject json = super.serialize();

        json.put(JSON_PASSWORD, password);

        json.put(JSON_HAS_OTP_ENABLED, this.hasOtpEnabled);

        return json;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the pair of name and password, matching hashCode; a null name or password in
        // either object throws NullPointerException.
        if (RemoteProfile.class.isInstance(obj)) {
            RemoteProfile r = (RemoteProfile) obj;
            return (r.name.equals(this.name) && r.password.equals(this.password));
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode() + this.password.hashCode();
    }

    @Override
    public String toString() {
        // Removes the first case-insensitive "loc:" and then the first "dev:" wherever they occur,
        // so "LOC:acct" displays as "acct".
        return name.replaceFirst("(?i)loc:", "").replaceFirst("(?i)dev:", "");
    }

    @Override
    public Drawable getIcon() {
        return Bit4Application.getAppContext().getDrawable(R.drawable.ic_profile);
    }

    private static <T> List<List<T>> zip(List<T>... lists){
        List<List<T>> zip = new ArrayList<>();
        for(List<T> list : lists){
            for(int i=0, l=list.size(); i<l; i++){
                List<T> item;
                if(i >= zip.size()){
                    item = new ArrayList<>();
                    zip.add(item);
                }else
                    item = zip.get(i);
                item.add(list.get(i));
            }
        }
        return zip;
    }

    @Override
    public boolean validatePin(String pin) {
        // Only the length is checked: "12345" fails and "123456" passes.
        return pin.length() >= 6;
    }

    @Override
    public String pinConstraintsDescription() {
        final String packageName = Bit4Application.getAppContext().getPackageName();
        // The string resource is looked up by name at run time; getIdentifier returns 0 when no
        // such resource exists, and getString then throws.
        final int id = Bit4Application.getAppContext().getResources().getIdentifier("pinConstraintsCJ", "string", packageName);
        return Bit4Application.getAppContext().getString(id);
    }

    @Override
    public void reloadCertificates() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // The handlers below keep a server error's code, rethrow bad credentials as
        // INVALID_CREDENTIALS, and turn anything else, including a certificate that fails to
        // parse, into ERROR_GENERIC.
        try {
            JSONObject result = SignCloudServerUtils.JSONGetObjectsRSA(Bit4Application.getAppContext(), this.name, this.password, RemoteProfile.SERVER_CERTIFICATE_TYPE, JSONObject.NULL);

            JSONArray results = result.getJSONArray("result");

            // Cleared only after the reply yields a "result" array, so a failed request keeps the
            // old list; an entry that fails part-way leaves just the entries added before it.
            this.certificates.clear();

            for (int i = 0; i < results.length(); i++) {
                String data = results.getJSONObject(i).get("data").toString();
                String ckaid = results.getJSONObject(i).get("ckaid").toString();
                String label = results.getJSONObject(i).get("label").toString();


                // data is a Base64 certificate; ckaid is stored as the bytes of its text, not
                // decoded.
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
                CryptokiCertificate cryptCert = new CryptokiCertificate(label, ckaid.getBytes(), cert);
                this.certificates.add(cryptCert);
            }
        } catch (JSONParser.JSONParserException e) {
            e.printStackTrace();
            throw  new JSONParser.JSONParserException(e.getCode());
        } catch (InvalidCredentialsException e) {
            e.printStackTrace();
            throw  new InvalidCredentialsException(InvalidCredentialsException.ERROR.INVALID_CREDENTIALS);
        } catch (Exception e){
            e.printStackTrace();
            throw new JSONParser.JSONParserException(ErrorMessage.ERROR_GENERIC);
        }
    }

    @Override
    public boolean changePin(String oldPin, String newPin) throws Exception{
        // Returns true whenever the server call returns without throwing; failures reach the
        // caller as exceptions.
        SignCloudServerUtils.JSONChangePIN(Bit4Application.getAppContext(),
                this.name, this.password, oldPin, newPin);
        return true;
    }

    @Override
    public boolean unlockPin(String puk, String newPin)throws Exception {
        SignCloudServerUtils.JSONUnlockPIN(Bit4Application.getAppContext(),
                this.name, this.password, puk, newPin);

        return true;
    }

    @Override
    public Utils.SignCallbackResult signBuffer(byte[] data, byte[] transactionData) {

        byte[] signature = null;
        // 1 is the default error code: it stays when the server returns null or an unexpected
        // exception occurs, while 0 marks success.
        long returnValue = 1;
        try {


            // transactionData is sent as text and data as Base64 with line wrapping; the returned
            // signature is decoded without wrapping.
            JSONObject resultRSA = SignCloudServerUtils.JSONSignRSA(Bit4Application.getAppContext(), this.name,
                    this.password, this.pin, new String(transactionData), Base64.encodeToString(data, Base64.DEFAULT), currentOtp);

            if (resultRSA != null) {
                // The error field holds the text "null" on success; any other value is read as an
                // integer code, and a non-numeric one throws into the generic catch, keeping 1.
                if (resultRSA.getString(SignCloudServerUtils.ERR_JSON).equals("null")) {
                    signature = Base64.decode(resultRSA.getString(SignCloudServerUtils.RES_JSON), Base64.NO_WRAP);
                    returnValue = 0;
                } else {
                    returnValue = resultRSA.getInt(SignCloudServerUtils.ERR_JSON);
                }

                Logger.error("SignRSAServer", "SUCCESS");
            }
        } catch (JSONParser.JSONParserException e) {
            returnValue = e.getCode();

        } catch (Exception e) {
            // any other failure keeps the generic error code
        } finally {
            // Cleared whatever the outcome, so each OTP serves one signing attempt only.
            currentOtp = null;
        }

        // The long code is narrowed to int; the length is 0 when no signature was obtained.
        return new Utils.SignCallbackResult("", (int) returnValue, signature, signature != null ? signature.length : 0);
    }
}
