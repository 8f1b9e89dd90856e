package com.belvovio.ddna.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.Serializable;

/** An image of a graphic signature, kept as a file path or as base64 PNG data. */
public class ImageFileModel implements Serializable {

    private final String path;
    private final String base64;

    public ImageFileModel(String path, String base64) {
        this.path = path;
        this.base64 = base64;
    }

    public boolean exists() {
        return (base64 != null && !base64.isEmpty()) || (path != null && !path.isEmpty() && new File(path).exists());
    }

    public Bitmap getBitmap() {
        if (base64 != null && !base64.isEmpty()) {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return exists() ? BitmapFactory.decodeFile(path) : null;
    }
}
