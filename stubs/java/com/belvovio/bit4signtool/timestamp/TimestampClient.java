package com.belvovio.bit4signtool.timestamp;

import android.util.Base64;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;

import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampRequestGenerator;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Stand-in for the signing library's RFC 3161 client: posts a timestamp query for the SHA-256
 * digest of the data to the provider's TSA, with the provider's user and password as HTTP Basic
 * credentials.
 */
public final class TimestampClient {

    private static final int TIMEOUT_MS = 20000;

    /** The TSA refused the provider's user or password. */
    public static class AuthenticationException extends IOException {
        public AuthenticationException(String message) {
            super(message);
        }
    }

    private TimestampClient() {
    }

    /** The TSA's response (status and token) for the data's SHA-256, checked against the request (imprint, nonce). */
    public static TimeStampResponse requestTimestamp(TimestampProviderModel provider, byte[] data)
            throws IOException {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        HttpURLConnection connection = (HttpURLConnection) new URL(provider.getUrl()).openConnection();
        try {
            TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256,
                    MessageDigest.getInstance("SHA-256").digest(data), new BigInteger(64, new SecureRandom()));
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            String user = provider.getUsername();
            if (user != null && !user.isEmpty()) {
                String password = provider.getPassword() == null ? "" : provider.getPassword();
                byte[] credentials = (user + ":" + password).getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AuthenticationException("TSA credentials refused (HTTP " + code + ")");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("TSA answered HTTP " + code);
            }
            TimeStampResponse response;
            try (InputStream in = connection.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new IOException("TSA refused the request: " + response.getStatusString());
            }
            return response;
        } catch (TSPException | NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            connection.disconnect();
        }
    }
}
