package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;

/** Stand-in for MuPDF's Android renderer: the page as a plain white bitmap of its scaled size. */
public class AndroidDrawDevice {

    public static Bitmap drawPage(Page page, Matrix ctm) {
        Rect bounds = page.getBounds();
        int width = Math.max(1, Math.round((bounds.x1 - bounds.x0) * ctm.a));
        int height = Math.max(1, Math.round((bounds.y1 - bounds.y0) * ctm.d));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }
}
