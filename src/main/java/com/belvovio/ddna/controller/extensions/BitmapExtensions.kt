/*
 * Compresses the bitmap as lossless PNG into memory and returns the bytes as a single base64 line
 * with no line breaks.
 */
package com.belvovio.ddna.controller.extensions

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/** The bitmap as base64 PNG data. */
fun Bitmap.toBase64String(): String {
    val out = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.PNG, 100, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
