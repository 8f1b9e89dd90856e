package com.belvovio.bit4signtool.sign.models;

/** Stand-in for the signing library's image kind of a graphic signature. */
public enum SignatureImageType {
    NONE, LOGO, GRAPHOMETRIC
}
