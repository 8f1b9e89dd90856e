package com.belvovio.ddna.controller.utils;

import android.content.Context;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.exception.InvalidCredentialsException;
import com.belvovio.ddna.controller.networking.models.GenerateOtpModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The cloud signing account service (address: R.string.sign_cloud_server_url): certificates, RSA
 * signatures, PIN change and unlock, SMS OTP. Requests and answers are JSON; an answer carries
 * {@link #ERR_JSON} (null or an {@link ErrorMessage} code) and {@link #RES_JSON}.
 */
public final class SignCloudServerUtils {

    public static final String ERR_JSON = "err";
    public static final String RES_JSON = "result";

    private SignCloudServerUtils() {
    }

    private static JSONObject account(String username, String password) throws JSONParser.JSONParserException {
        try {
            return new JSONObject().put("username", username).put("password", password);
        } catch (JSONException e) {
            throw new JSONParser.JSONParserException(ErrorMessage.ERROR_GENERIC);
        }
    }

    /** The answer as read, errors included. */
    private static JSONObject post(Context context, String path, JSONObject request) throws JSONParser.JSONParserException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.sign_cloud_server_url) + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException | NullPointerException e) {
            throw new JSONParser.JSONParserException(ErrorMessage.CLOUD_GENERIC_ERROR);
        }
    }

    private static JSONObject call(Context context, String path, JSONObject request) throws JSONParser.JSONParserException {
        return JSONParser.parse(post(context, path, request));
    }

    public static JSONObject JSONGetObjectsRSA(Context context, String username, String password, String type, Object filter)
            throws JSONParser.JSONParserException, InvalidCredentialsException {
        try {
            return call(context, "objects", account(username, password).put("type", type).put("filter", filter));
        } catch (JSONParser.JSONParserException e) {
            if (e.getCode() == ErrorMessage.CLOUD_INVALID_CREDENTIALS)
                throw new InvalidCredentialsException(InvalidCredentialsException.ERROR.INVALID_CREDENTIALS);
            throw e;
        } catch (JSONException e) {
            throw new JSONParser.JSONParserException(ErrorMessage.ERROR_GENERIC);
        }
    }

    public static JSONObject JSONChangePIN(Context context, String username, String password, String oldPin, String newPin)
            throws JSONParser.JSONParserException, JSONException {
        return call(context, "changepin", account(username, password).put("pin", oldPin).put("newPin", newPin));
    }

    public static JSONObject JSONUnlockPIN(Context context, String username, String password, String puk, String newPin)
            throws JSONParser.JSONParserException, JSONException {
        return call(context, "unlockpin", account(username, password).put("puk", puk).put("newPin", newPin));
    }

    /** Signs the base64 data with the account's key; the answer is returned even when it reports an error. */
    public static JSONObject JSONSignRSA(Context context, String username, String password, String pin,
                                         String transactionData, String data, String otp)
            throws JSONParser.JSONParserException, JSONException {
        return post(context, "sign", account(username, password).put("pin", pin)
                .put("transaction", transactionData).put("data", data).put("otp", otp));
    }

    /** Asks for an SMS with a one-time code; the answer tells the (masked) number it went to. */
    public static GenerateOtpModel generateOtp(Context context, String username, String password) throws JSONParser.JSONParserException {
        try {
            JSONObject result = call(context, "otp", account(username, password)).getJSONObject(RES_JSON);
            return new GenerateOtpModel(new GenerateOtpModel.AdditionalData(result.getString("number")));
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean isOtpEnabled(Context context, String username, String password) throws JSONParser.JSONParserException {
        try {
            return call(context, "account", account(username, password)).getJSONObject(RES_JSON).getBoolean("otpEnabled");
        } catch (JSONException e) {
            throw new JSONParser.JSONParserException(ErrorMessage.CLOUD_GENERIC_ERROR);
        }
    }
}
