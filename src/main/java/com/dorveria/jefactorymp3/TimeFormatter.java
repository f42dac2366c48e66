package com.dorveria.jefactorymp3;

import java.util.Locale;

/**
 * Formats play times for the time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {}

    /**
     * For example 75000 gives "1:15" and 3725000 gives "1:02:05". Negative times give "0:00".
     */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
