package com.artifex.mupdf.fitz;

/** Stand-in for MuPDF's PDF document. */
public class PDFDocument extends Document {

    PDFDocument(String path) {
        super(path);
    }
}
