/*
 * Gives the current Date and renders dates in a fixed pattern in the default time zone.
 */
package utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps for the error text.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static Date now() {
        return new Date();
    }

    public static String format(Date date) {
        // A fresh SimpleDateFormat per call avoids sharing one, as it is not thread-safe;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
