package com.mivorio.dev468896.app468606;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class FormatUtils {
    private FormatUtils() {
    }

    public static String formatMillis(long millis) {
        // Truncates: 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    /**
     * m:ss, or h:mm:ss from an hour on.
     */
    public static String formatSeconds(long seconds) {
        // For example, 3725 s gives "1:02:05" and 125 s gives "2:05".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * Fills the format's one argument with the readable size.
     */
    public static String formatBytes(Context context, long bytes, String format) {
        // The format fills in the default locale.
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Fills the format's two arguments with the readable progress and total sizes.
     */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Kilobytes, so that any file size fits a ProgressBar's int.
     */
    public static int toProgressValue(long bytes) {
        // For example, 3000 bytes give 2; an unknown length of -1 gives 0.
        return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }
}
