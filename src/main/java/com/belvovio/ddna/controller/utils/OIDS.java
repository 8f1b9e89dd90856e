package com.belvovio.ddna.controller.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the object identifiers a verification report shows: digest algorithms, and extended
 * key usages (whose names are also the names of their string resources).
 */
public class OIDS {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("1.3.14.3.2.26", "sha1");
        NAMES.put("2.16.840.1.101.3.4.2.4", "sha224");
        NAMES.put("2.16.840.1.101.3.4.2.1", "sha256");
        NAMES.put("2.16.840.1.101.3.4.2.2", "sha384");
        NAMES.put("2.16.840.1.101.3.4.2.3", "sha512");
        NAMES.put("1.3.6.1.5.5.7.3.1", "eku_server_auth");
        NAMES.put("1.3.6.1.5.5.7.3.2", "eku_client_auth");
        NAMES.put("1.3.6.1.5.5.7.3.3", "eku_code_signing");
        NAMES.put("1.3.6.1.5.5.7.3.4", "eku_email_protection");
        NAMES.put("1.3.6.1.5.5.7.3.8", "eku_time_stamping");
        NAMES.put("1.3.6.1.5.5.7.3.9", "eku_ocsp_signing");
    }

    /** The name of the OID, or the OID itself when it has none here. */
    public static String getOID(String oid) {
        // Unknown OIDs come back unchanged, so a caller using the result as a resource name must
        // allow for no match. A null OID gives null.
        String name = NAMES.get(oid);
        return name != null ? name : oid;
    }
}
