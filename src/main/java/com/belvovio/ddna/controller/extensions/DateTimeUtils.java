package com.belvovio.ddna.controller.extensions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {

    /** The date in the pattern, shown in the time zone (an id such as "America/Guayaquil"). */
    public static String formatDateTime(Date date, String pattern, String timeZone) {
        // A null date gives an empty string rather than an exception.
        if (date == null)
            return "";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // An unknown zone id falls back to GMT instead of failing.
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(date);
    }
}
