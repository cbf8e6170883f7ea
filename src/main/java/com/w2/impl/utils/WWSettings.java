/*
 * Keeps one process-wide crash-dump switch behind static accessors; volatile makes each write
 * visible to other threads.
 */
package com.w2.impl.utils;

/**
 * Engine-wide settings.
 */
public final class WWSettings {

    private static volatile boolean crashDumpEnabled;

    private WWSettings() {
    }

    public static boolean isCrashDumpEnabled() {
        return crashDumpEnabled;
    }

    public static void setIsCrashDumpEnabled(boolean enabled) {
        crashDumpEnabled = enabled;
    }
}
