/*
 * Records usage events and crashes as log lines under the Telemetry tag, each prefixed by the
 * package name that init stores.
 */
package com.w2.logging;

import android.app.Application;

import java.util.Map;

/**
 * Usage events and crashes. There is no telemetry server: each one is recorded in the log.
 */
public final class Telemetry {

    private static final String TAG = "Telemetry";
    /**
     * Null until init runs; calls made before that log "null" as the name.
     */
    private static String appName;

    private Telemetry() {
    }

    public static void init(Application application) {
        appName = application.getPackageName();
        LoggingHelper.i(TAG, "telemetry for %s", appName);
    }

    public static void logEvent(String eventName, Map<String, Object> params) {
        LoggingHelper.i(TAG, "%s event %s %s", appName, eventName, params);
    }

    public static void logEvent(String category, String eventName, Map<String, Object> params) {
        // ("blockly", "puzzle_solved") becomes the event name blockly.puzzle_solved.
        logEvent(category + "." + eventName, params);
    }

    public static void logCrash(Map<String, Object> params) {
        LoggingHelper.e(TAG, "%s crash %s", appName, params);
    }
}
