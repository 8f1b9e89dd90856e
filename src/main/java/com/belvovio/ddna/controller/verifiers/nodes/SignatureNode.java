package com.belvovio.ddna.controller.verifiers.nodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/** A signature of the report, with its signed attributes, timestamp and countersignatures. */
public class SignatureNode extends XMLNode {

    public HashMap<String, String> signedAttributes = new LinkedHashMap<>();
    public TimeStamp signatureTimeStamp;
    public List<XMLNode> countersigners = new ArrayList<>();

    public SignatureNode() {
        isSignatureNode = true;
    }
}
