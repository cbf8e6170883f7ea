/*
 * Static helpers for Chrome OS detection, byte-array rendering and posting work to the main
 * thread.
 */
package com.w2.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.w2.logging.LoggingHelper;

import java.nio.charset.StandardCharsets;

public final class Utils {

    private Utils() {
    }

    /** Chrome OS devices declare this system feature. */
    public static boolean IsChromebook(Context context) {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public static String byteArrayToHexString(byte[] bytes) {
        return LoggingHelper.byteArrayToHexString(bytes);
    }

    public static String byteArrayToString(byte[] bytes) {
        // Decodes the bytes as UTF-8; a null array gives the text "null".
        return bytes == null ? "null" : new String(bytes, StandardCharsets.UTF_8);
    }

    public static void runOnUIThread(Runnable runnable) {
        // Always posts, so the runnable runs later even when this is called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
