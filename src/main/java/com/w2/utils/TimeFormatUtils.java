/*
 * Formats durations with three decimals under Locale.US: 1500 ms gives "1.500 s" and 2500000 ns
 * gives "2.500 ms".
 */
package com.w2.utils;

import java.util.Locale;

public final class TimeFormatUtils {

    private TimeFormatUtils() {
    }

    public static String formatDuration(long millis) {
        return String.format(Locale.US, "%.3f s", millis / 1000.0);
    }

    public static String formatDurationNanos(long nanos) {
        return String.format(Locale.US, "%.3f ms", nanos / 1000000.0);
    }
}
