/*
 * Static logging front end that writes session, event and error records through LoggingHelper at
 * verbose level. initialize logs a SESSION_STARTED event carrying the app label and two fixed
 * version strings, then sets the flag that onStartSession and onEndSession check. Before that,
 * those two calls only log a warning and return. Every event overload funnels into the
 * three-argument logEvent, and every error overload ends in one or two verbose lines.
 */
package com.w2.libraries.chrome.signal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.logging.LoggingHelper;

import java.util.HashMap;
import java.util.Map;

public class WWSignal {

    private static final String TAG = "Signal";
    /**
     * Set only at the end of initialize. It gates onStartSession and onEndSession; logEvent and
     * onError run whether or not it is set.
     */
    private static boolean isInitialized = false;

    private static WWSignal instance = null;

    private WWSignal(){}

    public static void initialize(Context context){
        logEvent("SESSION_STARTED", generalAppInfo(context));
        isInitialized = true;
    }

    public static void onStartSession(Activity activity){
        if (!isInitialized){
            LoggingHelper.w(TAG, "Calling onStartSession before initializing");
            return;
        }
        LoggingHelper.v(TAG, "Start Session");
    }

    public static void onEndSession(Activity activity){
        if (!isInitialized){
            LoggingHelper.w(TAG, "Calling onEndSession before initializing");
            return;
        }
        LoggingHelper.v(TAG, "End Session");
    }

    public static void stopTimedEvent(String event){
        stopTimedEvent(event, null);
    }

    @SuppressWarnings("unused")
    public static void stopTimedEvent(String timedEventKey, HashMap<String, String> parameters) {

    }

    public static void logEvent(String event){
        logEvent(event, null, false);
    }

    public static void logEvent(String key, Map<String, Object> parameters){
        logEvent(key, parameters, false);
    }

    /**
     * Each parameter value is turned into text with toString and put in a new map for the log
     * line. For example, SESSION_STARTED with {app_name=Demo} logs "Event: SESSION_STARTED,
     * {app_name=Demo}". With null parameters only the key is logged.
     */
    @SuppressWarnings("unused")
    public static void logEvent(String key, Map<String, Object> parameters, boolean isTimedEvent){
        if (parameters != null) {

            Map<String, String> values = new HashMap<String, String>();

            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                try {
                    values.put(entry.getKey(), entry.getValue().toString());
                } catch (ClassCastException e) {
                    LoggingHelper.logException(e);
                }
            }
            LoggingHelper.v(TAG, "Event: %s, %s", key, values);
        } else {
            LoggingHelper.v(TAG, "Event: %s", key);
        }

    }

    /**
     * Log Exception inside a try catch block
     * @param e the exception to log
     */
    public static void onError(Throwable e) {
        // Delegates with the fixed label "UncaughtException" and the throwable's own message as
        // the description.
        onError("UncaughtException", e.getMessage(), e);
    }

    /**
     * Log Error string
     * @param error
     * @param description
     * @param e Exception Object
     */
    public static void onError(String error, String description, Throwable e) {
        LoggingHelper.v(TAG, "OnError: %s, %s", error, description);
    }

    /**
     * Logs an internal {@link com.w2.api.engine.errorhandling.APIException}; an internal cause, if present, is logged as well.
     * @param apiException the exception, may be null
     */
    public static void onError(String error, String description, @Nullable APIException apiException) {
        LoggingHelper.v(TAG, "OnError: %s, %s", error, description);
        // Only whether a cause exists matters here. With a cause, a second "Internal" line repeats
        // the same error and description; a null exception gives one line.
        Throwable cause = apiException != null ? apiException.getCause() : null;
        if (cause != null) {
            LoggingHelper.v(TAG, "OnError: Internal %s, %s", error, description);
        }
    }

    /**
     * Builds the SESSION_STARTED parameters: the app label ("unknown" if the label is null) plus
     * two fixed version strings. If the package lookup throws, app_name is left out and the error
     * goes to onError, but both version entries are still added.
     */
    private static Map<String, Object> generalAppInfo(Context context){
        Map<String, Object> params = new HashMap<>(3);
        try{
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            CharSequence label = context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo);
            params.put("app_name", label == null ? "unknown" : label.toString());
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
            onError(e.getClass().toString(), e.getMessage(), null);
        }
        params.put("version_chrome", "1.0.0.19");
        params.put("version_api", "1.0.1");
        return params;
    }
}
