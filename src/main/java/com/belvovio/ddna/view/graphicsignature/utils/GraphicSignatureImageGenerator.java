package com.belvovio.ddna.view.graphicsignature.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belvovio.ddna.core.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Turns the filled signature box into the PNG image placed in a PDF signature. */
public class GraphicSignatureImageGenerator {

    public static Bitmap convertViewToBitmap(View view) {
        // A view not laid out yet has zero width or height, and createBitmap throws on zero, so
        // the bitmap is at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes the bitmap as PNG in the cache folder; the path, or null when it cannot be written. */
    public static String writeFileAndGetPath(Bitmap bitmap, Context context, String fileName) {
        // The same fileName overwrites the earlier image.
        File file = new File(context.getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getPath();
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }
}
