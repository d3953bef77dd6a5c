package com.mivorio.dev468896.app468606;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC 822 dates of RSS feeds, with or without the day name and seconds.
 */
public final class DateParser {
    /**
     * Tried in order, first match wins: Z takes numeric offsets such as "+0000", zzz takes zone
     * names such as "GMT".
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
    };

    private DateParser() {
    }

    /**
     * Null when the text fits none of the formats.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }

        for (String format : FORMATS) {
            // A new parser each time, since SimpleDateFormat is not thread-safe; Locale.US reads
            // English day and month names on any device.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);

            // Strict, so "32 Jan" fails instead of rolling over into February.
            parser.setLenient(false);
            try {
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // Try the next format.
            }
        }

        return null;
    }
}
