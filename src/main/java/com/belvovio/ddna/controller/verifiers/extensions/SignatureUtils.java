package com.belvovio.ddna.controller.verifiers.extensions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads the VOL report's signature values. */
public class SignatureUtils {

    /** The report's times are UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'"; null when the text is not one. */
    public static Date extractDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
