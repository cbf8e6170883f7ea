/*
 * Holds a firmware and resource version manifest read from JSON: target platforms, hardware,
 * artifact names, per-locale required firmware and resource versions, a bundle hash and a path.
 * parseJsonData parses the text and hands it to parseJsonObject, which fills every field or throws
 * JSONException on a missing or mistyped key. The accessors give per-locale lookups and the
 * highest version across all locales. getJson writes the same data back into a JSONObject.
 */
package com.w2.libraries.chrome.update;

import com.w2.logging.LoggingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareResourceVersionInfo {

    private static final String kPlatforms = "platforms";
    private static final String kHardware = "hardware";
    private static final String kArtifacts = "artifacts";
    private static final String kFirmwareVersions = "updateRequiredFWVersion";
    private static final String kResourceVersions = "updateRequiredResourceVersion";
    private static final String kResourceBundleHash = "resourceBundleHash";
    private static final String kPath = "path";

    public static final int INVALID_RESOURCE_BUNDLE_VERSION = -1;

    /**
     * Filled only by parseJsonObject, from a comma-separated string.
     */
    private ArrayList<String> platforms;
    private String hardware;
    private ArrayList<String> artifacts = new ArrayList<>();
    /**
     * Both maps are keyed by locale name and filled from the two nested JSON objects.
     */
    private HashMap<String, Integer> resourceVersionsForLocales = new HashMap<>();
    private HashMap<String, String> firmwareVersionsForLocales = new HashMap<>();
    private String resourceBundleHash;
    private String path;

    public static FirmwareResourceVersionInfo parseJsonData(String jsonData) throws JSONException {
        JSONObject json = new JSONObject(jsonData);
        return parseJsonObject(json);
    }

    public static FirmwareResourceVersionInfo parseJsonObject(JSONObject jsonObject) throws JSONException {

        FirmwareResourceVersionInfo info = new FirmwareResourceVersionInfo();
        String platforms = jsonObject.getString(kPlatforms);
        if (platforms != null) {
            // The split does no trimming, so "a, b" gives "a" and " b".
            String[] platformsSplit = platforms.split(",");
            info.platforms = new ArrayList<>(Arrays.asList(platformsSplit));
        }

        info.hardware = jsonObject.getString(kHardware);
        JSONArray artifactsJSON = jsonObject.getJSONArray(kArtifacts);
        for (int i = 0; i < artifactsJSON.length(); i++) {
            info.artifacts.add(artifactsJSON.getString(i));
        }

        // The version maps are read as text and parsed again as JSON objects. The resource
        // versions must be integers, or getInt throws.
        JSONObject resourceVersionsJSON = new JSONObject(jsonObject.getString(kResourceVersions));
        Iterator<?> resourceKeys = resourceVersionsJSON.keys();
        while (resourceKeys.hasNext()) {
            String resourceVersionKey = (String)resourceKeys.next();
            info.resourceVersionsForLocales.put(resourceVersionKey, resourceVersionsJSON.getInt(resourceVersionKey));
        }

        JSONObject firmwareVersionJSON = new JSONObject(jsonObject.getString(kFirmwareVersions));
        Iterator<?> firmwareKeys = firmwareVersionJSON.keys();
        while (firmwareKeys.hasNext()) {
            String firmwareVersionKey = (String)firmwareKeys.next();
            info.firmwareVersionsForLocales.put(firmwareVersionKey, firmwareVersionJSON.getString(firmwareVersionKey));
        }
        info.resourceBundleHash = jsonObject.getString(kResourceBundleHash);
        info.path = jsonObject.getString(kPath);
        return info;
    }

    public String getBuildVersion() {
        // Takes the highest firmware version over all locales, starting from 0.0.0. compareTo
        // returns -1 when the argument is later, and parts compare as numbers: {en=1.2.3,
        // fr=1.10.0} gives "1.10.0". An empty map gives "0.0.0".
        FirmwareVersion buildVersion = FirmwareVersion.fromString("0.0.0");
        for (String fwString: this.firmwareVersionsForLocales.values()) {
            FirmwareVersion ver = FirmwareVersion.fromString(fwString);
            if (buildVersion.compareTo(ver) == -1) {
                buildVersion = ver;
            }
        }
        return buildVersion.toString();
    }

    public String getFWVersionForLocale(String locale) {
        // A locale that is not present is logged as an error and returns null.
        if (this.firmwareVersionsForLocales.containsKey(locale)) {
            return this.firmwareVersionsForLocales.get(locale);
        }
        LoggingHelper.e("FirmwareResourceVersionInfo", "Cannot find firmware version for locale: " + locale);
        return null;
    }

    public ArrayList<String> getPlatforms() {
        return platforms;
    }

    public String getHardware() {
        return hardware;
    }

    public ArrayList<String> getArtifacts() {
        return artifacts;
    }

    public int getResourceBundleVersion() {
        // Highest resource version over all locales. An empty map gives 0, not
        // INVALID_RESOURCE_BUNDLE_VERSION.
        Integer highestVersion = 0;
        for (Integer resourceBundleVersion: this.resourceVersionsForLocales.values()) {
            if (highestVersion < resourceBundleVersion) {
                highestVersion = resourceBundleVersion;
            }
        }
        return highestVersion;
    }

    public int getResourceVersionForLocale(String locale) {
        if (this.resourceVersionsForLocales.containsKey(locale)) {
            return this.resourceVersionsForLocales.get(locale);
        }
        LoggingHelper.e("FirmwareResourceVersionInfo", "Cannot find resource version for locale: " + locale);
        return INVALID_RESOURCE_BUNDLE_VERSION;
    }

    public String getResourceBundleHash() {
        return resourceBundleHash;
    }

    public String getPath() {
        return path;
    }

    public JSONObject getJson() throws JSONException {
        JSONObject result = new JSONObject();
        // Lists become JSON arrays, and the two maps are copied into nested objects under the same
        // keys they were read from.
        result.put(kPlatforms, new JSONArray(this.platforms));
        result.put(kHardware, this.hardware);
        result.put(kArtifacts, new JSONArray(this.artifacts));
        result.put(kResourceBundleHash, this.resourceBundleHash);
        result.put(kPath, this.path);
        result.put(kFirmwareVersions, new HashMap<>(this.firmwareVersionsForLocales));
        result.put(kResourceVersions, new HashMap<>(this.resourceVersionsForLocales));
        return result;
    }
}
