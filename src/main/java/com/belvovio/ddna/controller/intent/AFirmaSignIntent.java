/*
 * Handles an @firma sign request given as JSON. It URL-decodes the parameters, accepts only the
 * sign operation and decodes the data. It then signs the data through the inherited sign with the
 * requested format and algorithm and POSTs the signature to the storage servlet. All of this runs
 * inside runInBackground, off the main thread. The listener gets the request id on success or the
 * exception's message on failure.
 */
package com.belvovio.ddna.controller.intent;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * An @firma request (afirma://sign?...): signs "dat" (URL-safe base64) in the asked format and
 * algorithm, then puts the result under "id" on the storage servlet named by "stservlet".
 */
public class AFirmaSignIntent extends SignIntent {

    @Override
    public void signDocument(final Context context, final String inputData, final String pin, OnIntentCompleteListener listener) {
        runInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject params = new JSONObject(inputData);
                // A missing "op" defaults to sign, and the comparison ignores case, so "SIGN" is
                // accepted too.
                String op = param(params, "op", "sign");
                if (!"sign".equalsIgnoreCase(op))
                    throw new IllegalArgumentException("Unsupported @firma operation: " + op);
                String dat = param(params, "dat", null);
                if (dat == null)
                    throw new IllegalArgumentException("Missing @firma data (dat)");
                // Mapping '+' and '/' to '-' and '_' lets the URL-safe decoder accept both
                // standard and URL-safe base64. A missing format means CAdES, and a null algorithm
                // skips the algorithm check in sign.
                byte[] signed = sign(context, Base64.decode(dat.replace('+', '-').replace('/', '_'), Base64.URL_SAFE),
                        param(params, "format", "CAdES"), param(params, "algorithm", null), pin);
                return store(param(params, "stservlet", null), param(params, "id", null), signed);
            }
        }, listener);
    }

    private static String param(JSONObject params, String name, String fallback) {
        // Present values are percent-decoded with Uri.decode. Only an absent key yields the
        // fallback.
        return params.has(name) ? Uri.decode(params.optString(name)) : fallback;
    }

    /** The storage servlet's "put": the signature, URL-safe base64, under the request's id. */
    private static String store(String servlet, String id, byte[] signed) throws Exception {
        if (servlet == null || id == null)
            throw new IllegalArgumentException("Missing @firma storage servlet or id");
        // The id is form-encoded, while the signature is sent as URL-safe base64 on one line with
        // no further encoding.
        String body = "op=put&v=1_0&id=" + URLEncoder.encode(id, "UTF-8") + "&dat="
                + Base64.encodeToString(signed, Base64.URL_SAFE | Base64.NO_WRAP);
        HttpURLConnection connection = (HttpURLConnection) new URL(servlet).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above the body is on the error stream. If the chosen stream is
            // null, the answer stays empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    answer.write(buffer, 0, n);
                in.close();
            }
            String text = answer.toString("UTF-8").trim();
            // Success needs both HTTP 200 and a body starting with "OK". Anything else, such as
            // 200 with an error text, throws with the code and the text so the listener sees them.
            if (code != 200 || !text.startsWith("OK"))
                throw new IllegalStateException("@firma storage failed: " + code + " " + text);
            return id;
        } finally {
            connection.disconnect();
        }
    }
}
