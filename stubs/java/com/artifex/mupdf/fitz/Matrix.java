package com.artifex.mupdf.fitz;

/** Stand-in for MuPDF's transform: only the scale is kept. */
public class Matrix {

    /**
     * Only a and d are kept here, unlike MuPDF's Matrix, which also has b, c, e and f.
     */
    public float a = 1, d = 1;

    public static Matrix Identity() {
        return new Matrix();
    }

    public Matrix scale(float sx, float sy) {
        a *= sx;
        d *= sy;
        return this;
    }
}
