package com.belvovio.ddna.controller.verifiers.extensions;

import com.belvovio.ddna.controller.verifiers.nodes.SignatureNode;
import com.belvovio.ddna.controller.verifiers.nodes.TimeStamp;
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode;

import java.util.List;

/** Reads the VOL report's values out of its nodes. */
public class XMLNodeListUtils {

    /** True when a timestamps section follows: a timestamp node or a signature timestamp. */
    public static boolean getHasTimestamp(List<XMLNode> nodes) {
        for (XMLNode node : nodes) {
            if (node instanceof TimeStamp)
                return true;
            if (node instanceof SignatureNode && (((SignatureNode) node).signatureTimeStamp != null
                    || getHasTimestamp(((SignatureNode) node).countersigners)))
                return true;
        }
        return false;
    }

    /** The subject's CN, else "GN SN"; "" when the report names neither. */
    public static String getSubjectFullName(XMLNode node) {
        String cn = node.subject.get("CN");
        if (cn != null)
            return cn;
        String gn = node.subject.get("GN"), sn = node.subject.get("SN");
        return ((gn != null ? gn : "") + " " + (sn != null ? sn : "")).trim();
    }

    /** The issuer's CN, else its O; "" when the report names neither. */
    public static String getIssuerFullName(XMLNode node) {
        String name = node.issuer.get("CN");
        if (name == null)
            name = node.issuer.get("O");
        return name != null ? name : "";
    }

    /** The node's own verdict: status OK and no error reported. */
    public static boolean isCompleteStatusValid(XMLNode node) {
        return "OK".equals(node.textnodes.get("status")) && node.detailedErrors.errors.isEmpty();
    }

    /** The HTTP status of VOL's certificate status lookup; 200 when it reported none. */
    public static int getVolHttpStatusCode(XMLNode node) {
        try {
            return Integer.parseInt(node.textnodes.get("volHttpStatusCode"));
        } catch (NumberFormatException e) {
            return 200;
        }
    }

    public static boolean getSignatureIsIntact(XMLNode node) {
        return "true".equals(node.textnodes.get("integrity"));
    }

    public static boolean isDeterminaAgid1472019Compliant(XMLNode node) {
        return "true".equals(node.textnodes.get("agid1472019"));
    }

    public static boolean isCnipaCompliant(XMLNode node) {
        return "true".equals(node.textnodes.get("cnipa452009"));
    }

    public static boolean isDetermina189Compliant(XMLNode node) {
        return "true".equals(node.textnodes.get("determina189"));
    }

    /** Every node valid, with the timestamps and countersignatures of its signatures. */
    public static boolean isListValid(List<XMLNode> nodes) {
        for (XMLNode node : nodes) {
            if (!isCompleteStatusValid(node) || node.isSignatureNode && !getSignatureIsIntact(node))
                return false;
            if (node instanceof SignatureNode) {
                SignatureNode signature = (SignatureNode) node;
                if (signature.signatureTimeStamp != null && !isCompleteStatusValid(signature.signatureTimeStamp)
                        || !isListValid(signature.countersigners))
                    return false;
            }
        }
        return true;
    }
}
