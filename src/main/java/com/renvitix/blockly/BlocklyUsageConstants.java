/*
 * String constants for usage tracking: event names, plus collection and event-name values used
 * when recording events.
 */
package com.renvitix.blockly;

public class BlocklyUsageConstants {

    public static final String SPLASH_SCREEN_START_BUTTON_TOUCHED = "splash_screen_start_button_touched";
    public static final String BATCH_EVENTS_FROM_JS_ERROR = "batch_events_from_js_error";

    public static final String kApplicationClosed = "application_closed";

    public final static String kKeenCollectionName = "blockly";
    public final static String kKeenEventName = "event_name";
}
