package com.belvovio.ddna.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.Serializable;

/** An image of a graphic signature, kept as base64 PNG data (the callers give no file path). */
public class ImageFileModel implements Serializable {

    private final String base64;

    /**
     * path is not kept; only the base64 data is.
     */
    public ImageFileModel(String path, String base64) {
        this.base64 = base64;
    }

    public boolean exists() {
        return base64 != null && !base64.isEmpty();
    }

    public Bitmap getBitmap() {
        if (!exists())
            return null;
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray gives null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
