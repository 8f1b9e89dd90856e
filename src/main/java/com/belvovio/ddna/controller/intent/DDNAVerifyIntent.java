/*
 * Verifies a signed document sent as JSON by a page. It decodes the base64 document, runs
 * VOLVerifier on it under the given filename (or "document"), and collects the subject name of
 * every signature node in the report. The work runs through SignIntent.runInBackground, so the
 * listener gets the JSON text or the failure's message on the main thread.
 */
package com.belvovio.ddna.controller.intent;

import android.content.Context;
import android.util.Base64;

import com.belvovio.ddna.controller.verifiers.VOLVerifier;
import com.belvovio.ddna.controller.verifiers.extensions.XMLNodeListUtils;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The page's verifyDocument: the JSON carries the signed document ("document", base64, and
 * optionally its "filename"); the verdict goes back as JSON: "valid" and the "signers".
 */
public class DDNAVerifyIntent extends VerifyIntent {

    @Override
    public void verifyDocument(final Context context, final String inputJson, final OnIntentCompleteListener listener) {
        SignIntent.runInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject json = new JSONObject(inputJson);
                byte[] document = Base64.decode(json.getString("document"), Base64.DEFAULT);
                QDigitSign report = new VOLVerifier().verify(context, document, json.optString("filename", "document"));
                JSONArray signers = new JSONArray();
                // Every node list in the report's ordered map is walked, and only signature nodes
                // add a name, in map order. A document with no signature nodes gives an empty
                // signers array.
                for (List<XMLNode> nodes : report.getOrderedMap().values()) {
                    for (XMLNode node : nodes) {
                        if (node.isSignatureNode)
                            signers.put(XMLNodeListUtils.getSubjectFullName(node));
                    }
                }
                return new JSONObject().put("valid", report.isValid()).put("signers", signers).toString();
            }
        }, listener);
    }
}
