/*
 * Reads compatibility/appCompatibility.json from the app assets when init builds the shared
 * instance, then answers queries about localization and the minimum robot firmware and resource
 * versions for a language code. getInstance returns null until init has run. Each getter falls
 * back to a default (false, "0.0.0" or 0) and logs an error when the file could not be read or
 * parsed, when its section is missing, or when the language code has no entry. Callers therefore
 * always get a usable value once the instance exists.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.w2.logging.LoggingHelper;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppCompatibility
{
    /**
     * app compatibility file named "appCompatibility.json".
     *
     * Entries:
     *   appIsLocalized {
     *      TRUE: a translated version of the app is available
     *      FALSE: no translations of the app are provided
     *   }
     *
     *   appMinimumRobotFWVersions {
     *      Language code (e.g. "en"): String: the minimum compatible robot FW version.
     *   }
     *
     *   appMinimumRobotResourceVersions {
     *      Language code (e.g. "en"): int: the minimum compatible robot resource version.
     *   }
     *
     * example appCompatibility.json file:
     * {
     *   "appIsLocalized" : true,
     *   "appMinimumRobotFWVersions" : {
     *      "en" : "0.0.6",
     *      "es" : "0.0.5"
     *   },
     *   "appMinimumRobotResourceVersions" : {
     *      "en" : 1,
     *      "es" : 2
     *   }
     * }
     */

    private static final String TAG = AppCompatibility.class.getSimpleName();

    private static AppCompatibility instance;
    /**
     * Returns whatever init last created; each call to init replaces the instance and reads the
     * file again.
     */
    public static AppCompatibility getInstance() {
        return instance;
    }
    public static void init(Context context) {
        instance = new AppCompatibility(context);
    }

    private AppCompatibility(Context context) {
        AssetManager assetManager = context.getApplicationContext().getAssets();
        String json = null;

        try {
            InputStream stream = assetManager.open(kCompatibilityFolder + kCompatibilityFile);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex) {
            LoggingHelper.e(TAG, "could not open compatibility info. " + ex.toString());
            // Returning here leaves appCompatibilityJSON null, which every getter treats as a
            // signal to use its default.
            return;
        }

        try {
            // A parse failure also leaves the field null, with the same effect as a missing file.
            appCompatibilityJSON = new JSONObject(json);
        }
        catch (JSONException e) {
            LoggingHelper.e(TAG, "could not parse json for app compatibility. " + e.toString());
        }
    }

    // keys
    private static final String kCompatibilityFolder = "compatibility/";
    private static final String kCompatibilityFile = "appCompatibility.json";
    private static final String kAppIsLocalized = "appIsLocalized";
    private static final String kAppMinimumRobotFWVersions = "appMinimumRobotFWVersions";
    private static final String kAppMinimumRobotResourceVersions = "appMinimumRobotResourceVersions";

    private JSONObject appCompatibilityJSON = null;

    public boolean getAppIsLocalized() {
        boolean result = false;
        if (appCompatibilityJSON == null) {
            LoggingHelper.e(TAG, "getAppIsLocalized(): using " + result);
            return result;
        }

        try {
            // getBoolean throws when the key is absent or its value cannot be read as a boolean;
            // in either case the default false is kept.
            result = appCompatibilityJSON.getBoolean(kAppIsLocalized);
        }
        catch (JSONException ignored) {
            LoggingHelper.e(TAG, "could not parse json. using " + result);
        }

        return result;
    }

    public String getAppMinimumRobotFWVersionForLanguage(String languageCode) {
        String result = "0.0.0";
        if (appCompatibilityJSON == null) {
            LoggingHelper.e(TAG, "getAppMinimumRobotFWVersionForLanguage: no JSON. using " + result);
            return result;
        }

        JSONObject jsonObject;
        try {
            // A missing or non-object appMinimumRobotFWVersions section returns "0.0.0" without
            // looking up the language.
            jsonObject = appCompatibilityJSON.getJSONObject(kAppMinimumRobotFWVersions);
        }
        catch (JSONException ignored) {
            LoggingHelper.e(TAG, "getAppMinimumRobotFWVersionForLanguage: could not parse json. using " + result);
            return result;
        }

        try {
            // Example with the sample file in the class comment: "es" yields "0.0.5", while "fr"
            // has no entry and falls back to "0.0.0".
            result = jsonObject.getString(languageCode);
        }
        catch (JSONException ignored) {
            LoggingHelper.e(TAG, "getAppMinimumRobotFWVersionForLanguage: could not find language " + languageCode + " using " + result);
            return result;
        }

        return result;
    }

    public int getAppMinimumRobotResourceVersionForLanguage(String languageCode) {
        int result = 0;
        if (appCompatibilityJSON == null) {
            LoggingHelper.e(TAG, "getAppMinimumRobotResourceVersionForLanguage: no JSON. using " + result);
            return result;
        }

        JSONObject jsonObject;
        try {
            jsonObject = appCompatibilityJSON.getJSONObject(kAppMinimumRobotResourceVersions);
        }
        catch (JSONException ignored) {
            LoggingHelper.e(TAG, "getAppMinimumRobotResourceVersionForLanguage: could not parse json. using " + result);
            return result;
        }

        try {
            // Example with the sample file: "es" yields 2, and an unknown code such as "de" yields
            // 0; a value that cannot be read as a number also leaves 0.
            result = jsonObject.getInt(languageCode);
        }
        catch (JSONException ignored) {
            LoggingHelper.e(TAG, "getAppMinimumRobotResourceVersionForLanguage: could not find language " + languageCode + " using " + result);
            return result;
        }

        return result;
    }

}
