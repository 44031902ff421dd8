/*
 * Formats a millisecond count as a clock string, dropping any part below a second.
 */
package com.lantavel.arianagrande;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour. */
    public static String format(final int millis) {
        // Negatives clamp to 0:00; 3725000 gives 3725 s, so "1:02:05", and 65000 gives "1:05".
        final int seconds = Math.max(0, millis) / 1000;
        final int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
