package com.belvovio.ddna.controller.verifiers.nodes;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One element of the VOL verification report (a signature, a countersignature or a timestamp)
 * with the signed file it belongs to, its certificate and the report's values.
 */
public class XMLNode {

    /** The report's error codes for this node (ERROR_CERT_REVOKED, ERROR_CERT_UNKNOWN, ...). */
    public static class DetailedErrors {
        public HashMap<String, String> errors = new LinkedHashMap<>();
    }

    public String filename;
    public String filetype;
    public boolean isSignatureNode;
    public int signatureLevel;
    public String legalReference;
    public X509Certificate certificate;
    public HashMap<String, String> textnodes = new LinkedHashMap<>();
    public HashMap<String, String> subject = new LinkedHashMap<>();
    public HashMap<String, String> issuer = new LinkedHashMap<>();
    public DetailedErrors detailedErrors = new DetailedErrors();
}
