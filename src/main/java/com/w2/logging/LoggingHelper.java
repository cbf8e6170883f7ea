/*
 * Wraps android.util.Log with printf-style messages formatted under Locale.US, falling back to the
 * raw pattern when formatting fails; it also splits long text over several log lines and renders
 * bytes as spaced hex.
 */
package com.w2.logging;

import android.util.Log;

import java.util.Locale;

/**
 * Logging for the whole app through android.util.Log; messages are String.format patterns.
 */
public final class LoggingHelper {

    private static final String TAG = "LoggingHelper";
    /** android.util.Log cuts a line at about 4000 characters. */
    private static final int MAX_LINE = 4000;

    private LoggingHelper() {
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        // With no arguments the pattern is logged as it is, so a literal % in a plain message is
        // never parsed.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US fixes number formatting, such as a dot as the decimal separator, whatever
            // the device locale.
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // A pattern that does not match its arguments throws a runtime exception; the raw
            // pattern is logged instead.
            return format;
        }
    }

    public static void v(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void w(Throwable throwable, String tag, String format, Object... args) {
        Log.w(tag, format(format, args), throwable);
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void e(Throwable throwable, String tag, String format, Object... args) {
        Log.e(tag, format(format, args), throwable);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    public static void logException(String code, String action, String title, String body, String comment) {
        Log.e(TAG, String.format("error %s (%s): %s - %s %s", code, action, title, body, comment));
    }

    /** Logs a string of any length at the given android.util.Log level, in lines Log does not cut. */
    public static void logLargeString(String tag, int level, String text) {
        // Steps through the text in 4000-character chunks: 9000 characters log as 4000, 4000 and
        // 1000; empty text logs nothing.
        for (int start = 0; start < text.length(); start += MAX_LINE) {
            Log.println(level, tag, text.substring(start, Math.min(text.length(), start + MAX_LINE)));
        }
    }

    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        // Each byte takes two hex digits plus a space, so the builder is sized at three characters
        // per byte.
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            // A space goes only between bytes, so {0x0A, 0xFF} gives "0A FF".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
