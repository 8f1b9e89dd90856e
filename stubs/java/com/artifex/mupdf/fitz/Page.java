package com.artifex.mupdf.fitz;

/** Stand-in for MuPDF's page: its bounds. */
public class Page {

    private final Rect bounds;

    Page(Rect bounds) {
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Empty in this stub, unlike MuPDF, which frees the native page here.
     */
    public void destroy() {
    }
}
