package com.belvovio.ddna.controller.intent;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/**
 * The page's signDocument: the JSON carries the document ("document", base64) and the format
 * ("format": CAdES, PAdES or XAdES); the result is the signed document in base64.
 */
public class DDNASignIntent extends SignIntent {

    @Override
    public void signDocument(final Context context, final String inputData, final String pin, OnIntentCompleteListener listener) {
        runInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject json = new JSONObject(inputData);
                // Base64.DEFAULT accepts line breaks. A missing "document" throws JSONException,
                // which reaches the listener as the error text.
                byte[] document = Base64.decode(json.getString("document"), Base64.DEFAULT);
                // No algorithm is passed, so the algorithm check in sign never applies here.
                byte[] signed = sign(context, document, json.optString("format", "CAdES"), null, pin);
                return Base64.encodeToString(signed, Base64.NO_WRAP);
            }
        }, listener);
    }
}
