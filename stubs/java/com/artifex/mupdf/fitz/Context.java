package com.artifex.mupdf.fitz;

/** Stand-in for MuPDF's library context: nothing to set up in this Java renderer. */
public class Context {

    /**
     * Empty in this stub, unlike MuPDF, which loads its native library here.
     */
    public static void init() {
    }
}
