/*
 * Wraps the app's private SharedPreferences file in a lazily created singleton with typed getters
 * and setters. initWithContext must run before getInstance returns anything. getDeviceId and
 * getDeviceName are static and work without it. reset clears every key but the device id.
 */
package com.renvitix.blockly.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * The app's own settings, kept in its SharedPreferences.
 */
public class BlocklyUserPreferences {

    private static final String PREFERENCES_NAME = "blockly_preferences";
    private static final String DEVICE_ID_KEY = "device_id";

    /**
     * Volatile, so a thread that reads getInstance without the lock sees a fully built object.
     */
    private static volatile BlocklyUserPreferences instance;

    private final SharedPreferences preferences;

    private BlocklyUserPreferences(Context context) {
        preferences = getPreferences(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        // Always goes through the application context, so any Context, including an activity,
        // opens the same file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void initWithContext(Context context) {
        // Later calls are ignored, so the first context wins and a repeated onCreate does not
        // build a second instance.
        if (instance == null) {
            instance = new BlocklyUserPreferences(context);
        }
    }

    /** Null until initWithContext has been called. */
    public static BlocklyUserPreferences getInstance() {
        return instance;
    }

    public String getStringValue(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setStringValue(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int getIntValue(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setIntValue(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean containsKey(String key) {
        return preferences.contains(key);
    }

    /** Forgets every setting but the device id. */
    public void reset() {
        String deviceId = preferences.getString(DEVICE_ID_KEY, null);
        // An editor always performs clear before its puts, whatever the call order, so the saved
        // id is written back after the wipe.
        SharedPreferences.Editor editor = preferences.edit().clear();
        if (deviceId != null) {
            editor.putString(DEVICE_ID_KEY, deviceId);
        }
        editor.apply();
    }

    /** A random id made on first use and kept from then on. */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        // Synchronized, so two first-time callers cannot each generate and store a different id.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        return deviceId;
    }

    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
