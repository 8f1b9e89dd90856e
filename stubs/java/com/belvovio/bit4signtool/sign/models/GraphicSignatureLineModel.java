package com.belvovio.bit4signtool.sign.models;

import java.io.Serializable;

/** Stand-in for the signing library's text line of a graphic signature: a label and a value. */
public class GraphicSignatureLineModel implements Serializable {

    private final String label;
    private final String value;

    public GraphicSignatureLineModel(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label + " " + (value == null ? "" : value);
    }
}
