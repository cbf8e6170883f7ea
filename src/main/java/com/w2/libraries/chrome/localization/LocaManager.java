/*
 * Singleton that loads translated strings for the current language and formats UI text with them.
 * init must run before getInstance returns anything other than null. Construction first picks the
 * language, which parses a PO file into currentPO, and then starts downloading newer files into
 * external storage. Files are read from that download folder only when the cached version equals
 * the hard-coded version; otherwise, or when a downloaded file is missing, the bundled assets are
 * used. formatSng and formatPlr look keys up in currentPO and fall back to the key itself as the
 * format string, logging a miss event. The same lookup order finds a JSON file of first-run video
 * links per language.
 */
package com.w2.libraries.chrome.localization;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.Button;
import android.widget.TextView;

import com.renvitix.sharedService.wwSaveLoadManager;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.utils.AppCompatibility;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaManager {
    private static final String COMPONENT_NAME = "chrome_android";
    private static final String PO_FILENAME_BASE = COMPONENT_NAME;
    private static final String PO_EXTENSION = "po";
    private static final String PO_FOLDER = "locafiles";
    private static final String JSON_TOKEN_FTUE_LINKS = "ftueVideoLinks";
    private static final String FTUE_VIDEO_FOLDER = "static_assets";
    private static final String FTUE_VIDEO_LINKS_FILENAME = "ftue_video_links.json";
    private static String TAG = "LocaManager";
    public wwPO currentPO;
    /**
     * Stays "" until a PO file with at least one entry is parsed, and is read statically
     * elsewhere, for example to build the privacy address.
     */
    public static String currentLang = "";
    private Context mContext;
    /**
     * Keeps the last URL found; it is returned again only when the links file cannot be opened at
     * all.
     */
    private String mVideoUrl = "";

    private static LocaManager sInstance;

    private LocaManager(Context context) {
        mContext = context;
        // The language is loaded before the download starts, so this parse can only use files
        // saved by an earlier run.
        setCurrentLang(LocaleUtility.getCanonicalTextLanguage());
        downloadPOFiles();
    }

    public static LocaManager getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        // Later calls do nothing, so the first Context passed stays in use.
        if (sInstance == null) {
            sInstance = new LocaManager(context);
        }
    }

    public String getFTUEVideoUrl() {
        InputStream video_links = getVideoInput();
        if (video_links != null) {
            // A readable file with a bad or missing entry resets the stored URL to "".
            mVideoUrl = getFTUEVideoUrl(video_links, currentLang);
            LoggingHelper.i(TAG, "video url:" + mVideoUrl);
        }
        return mVideoUrl;
    }

    /**
     * Reads the whole stream in one go, sized by available(), decodes it as UTF-8 and returns
     * ftueVideoLinks[lang]; for example {"ftueVideoLinks":{"fr":"x"}} with "fr" returns "x". Any
     * read or JSON error, including a missing language key, returns "".
     */
    private String getFTUEVideoUrl(InputStream videoLinks, String currentLang) {
        try {
            int size = videoLinks.available();
            byte[] buffer = new byte[size];
            videoLinks.read(buffer);
            videoLinks.close();

            String json = new String(buffer, "UTF-8");
            JSONObject reader = new JSONObject(json);
            JSONObject links = reader.getJSONObject(JSON_TOKEN_FTUE_LINKS);
            return links.getString(currentLang);
        } catch (IOException e) {
            LoggingHelper.e(TAG, "could not open file. " + e.toString());
        } catch (JSONException e) {
            LoggingHelper.e(TAG, "could not parse json. " + e.toString());
        }
        return "";
    }

    private void downloadPOFiles() {
        // With external storage unavailable there is nowhere to save the files, so none are
        // downloaded.
        if (mContext.getExternalFilesDir(null) == null) {
            return;
        }
        final String poPath = getSavePath();

        // The version string must equal the one getPOInput and getVideoInput check, or the saved
        // files are never read. With needUnzip set, fileName is not used in the URL.
        new LocaDownloader(mContext, COMPONENT_NAME, "1.5.0", true, null, poPath) {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int errorCode) {
                LoggingHelper.w(LocaManager.TAG, "Download failed. Error code: " + errorCode);
            }
        };
    }

    /**
     * Uses the same folder that was given to the downloader, so lookups read what it saved.
     */
    private String getSavePath() {
        return mContext.getExternalFilesDir(null).getPath() + "/" + COMPONENT_NAME;
    }

    public void setCurrentLang(String lang) {
        // When the app is not localized, English is loaded whatever lang says.
        String langText = LocaleUtility.getCanonicalLanguageInfoForLang(
                AppCompatibility.getInstance().getAppIsLocalized() ? lang : "en").text;

        // currentPO is replaced before loading, so if no file is found or it has no entries,
        // lookups run against an empty dictionary while currentLang keeps its previous value.
        currentPO = new wwPO();
        InputStream inputStream = getPOInput(langText);
        if (inputStream == null) {
            Map<String, Object> eventMap = new HashMap<>(1);
            // At this point currentLang still holds the previous language, not the one requested.
            eventMap.put("device_lang", currentLang);
            eventMap.put("component", COMPONENT_NAME);
            WWSignal.logEvent("LOCA_LOOKUP_LANG_UNKNOWN", eventMap);
            LoggingHelper.e(TAG, "No po file found");
        } else {
            currentPO.Parse(inputStream);
            if (currentPO.dict.size() == 0) {
                LoggingHelper.e(TAG, "po file parsed but no entries found: %s", langText);
            } else {
                currentLang = langText;
                LoggingHelper.i(TAG, "set language to: " + currentLang + ", " + currentPO.dict.size() + " strings.");
            }
        }
    }

    /**
     * Example: ("chrome_android", "fr") gives "chrome_android_fr".
     */
    public String getLocaFileName(String baseName, String currentLang) {
        return String.format("%s_%s", baseName, currentLang);
    }

    public String getCurrentLocaFileName(String baseName) {
        return getLocaFileName(baseName, currentLang);
    }

    public void setViewText(Context context, TextView view, int stringId) {
        if (context == null || view == null) {
            LoggingHelper.w(TAG, "context or view is null.");
            return;
        }
        // The resource text itself is the PO key, formatted with no arguments.
        view.setText(getInstance().formatSng(context.getResources().getString(stringId)));
    }

    /**
     * Java picks this overload for a Button because it is the more specific type; it formats
     * through the Context variant.
     */
    public void setViewText(Context context, Button view, int stringId) {
        if (context == null || view == null) {
            LoggingHelper.w(TAG, "context or view is null.");
            return;
        }
        view.setText(formatSng(context, stringId));
    }

    /**
     * Looks up the Android string resource and uses its text as the PO key; a null context gives
     * "" without touching resources.
     */
    public String formatSng(Context context, int stringId, Object... stringArgs) {
        if (context == null) {
            LoggingHelper.w(TAG, "context is null.");
            return "";
        }
        return getInstance().formatSng(context.getResources().getString(stringId), stringArgs);
    }

    /**
     * Example for "fr": the downloaded path is <external
     * files>/chrome_android/chrome_android_fr.po and the asset path is
     * locafiles/1.5.0/chrome_android_fr.po. Returns null when neither opens.
     */
    private InputStream getPOInput(String poLang) {
        InputStream result = null;
        if (LocaDownloader.isCachedVersionMatched(COMPONENT_NAME, "1.5.0")) {
            result = wwSaveLoadManager.loadInputStream(String.format("%s/%s.%s",
                    getSavePath(),
                    getLocaFileName(PO_FILENAME_BASE, poLang),
                    PO_EXTENSION));
            if (result != null) {
                LoggingHelper.i(TAG, "Loaded po file from downloaded location ");

                Map<String, Object> eventMap = new HashMap<>(1);
                eventMap.put("device_lang", poLang);
                eventMap.put("load_from_resource", false);
                eventMap.put("component", COMPONENT_NAME);
                WWSignal.logEvent("LOCA_LOOKUP_LANG_LOADED", eventMap);

                return result;
            }
        } else {
            LoggingHelper.i(TAG, "Cached file version doesn't match current version. Use default files in resource");
        }

        // Reached both on a version mismatch and when the downloaded file is missing.
        LoggingHelper.i(TAG, "Cannot find po file in downloaded position. Loading po file from resource.");
        AssetManager am = mContext.getAssets();
        String path = String.format("%s/%s/%s.%s", PO_FOLDER, "1.5.0", getLocaFileName(PO_FILENAME_BASE, poLang), PO_EXTENSION);
        try {
            result = am.open(path);

            Map<String, Object> eventMap = new HashMap<>(1);
            eventMap.put("device_lang", poLang);
            eventMap.put("load_from_resource", true);
            eventMap.put("component", COMPONENT_NAME);
            WWSignal.logEvent("LOCA_LOOKUP_LANG_LOADED", eventMap);

        } catch (FileNotFoundException e) {
            LoggingHelper.e(TAG, "Cannot find file: " + path);
            System.out.println(e.toString());
        } catch (IOException e) {
            System.out.println(e.toString());
        }
        return result;
    }

    /**
     * Same order as getPOInput, with paths ending in static_assets/ftue_video_links.json, and no
     * event is logged.
     */
    private InputStream getVideoInput() {
        InputStream result = null;
        if (LocaDownloader.isCachedVersionMatched(COMPONENT_NAME, "1.5.0")) {
            result = wwSaveLoadManager.loadInputStream(String.format("%s/%s/%s",
                    getSavePath(),
                    FTUE_VIDEO_FOLDER,
                    FTUE_VIDEO_LINKS_FILENAME));
            if (result == null) {
                LoggingHelper.i(TAG, "result null");
            }
            if (result != null) {
                LoggingHelper.i(TAG, "Loaded video file from downloaded location ");

                return result;
            }
        }

        LoggingHelper.i(TAG, "Cannot find video file in downloaded position. Loading video file from resource.");
        AssetManager am = mContext.getAssets();
        String path = String.format("%s/%s/%s/%s", PO_FOLDER, "1.5.0", FTUE_VIDEO_FOLDER, FTUE_VIDEO_LINKS_FILENAME);
        try {
            result = am.open(path);
        } catch (FileNotFoundException e) {
            LoggingHelper.e(TAG, "Cannot find file: " + path);
            System.out.println(e.toString());
        } catch (IOException e) {
            System.out.println(e.toString());
        }
        return result;
    }

    /**
     * amount only selects the form through the PO's plural rule and is not added to args, so the
     * number must be passed in args if the template shows it. Example with rule "n != 1": amount 3
     * gives index 1, the second msgstr.
     */
    public String formatPlr(int amount, String key, Object... args) {
        if (!AppCompatibility.getInstance().getAppIsLocalized()) {
            // An unlocalized app uses the key directly as the format string.
            return String.format(key, args);
        }

        int id = currentPO.getPluralId(amount);
        wwPOEntry entry = currentPO.dict.get(key);
        // A missing key, or an entry with fewer forms than the index, falls back to the key as the
        // format string.
        if (entry == null || id >= entry.translations.size()) {
            LoggingHelper.w(TAG, "Cannot find: (" + key + ") in po file.");

            Map<String, Object> eventMap = new HashMap<>(1);
            eventMap.put("device_lang", currentLang);
            eventMap.put("missing_string", key);
            eventMap.put("component", COMPONENT_NAME);
            WWSignal.logEvent("LOCA_LOOKUP_STRING_MISS", eventMap);

            return String.format(key, args);
        }

        String template = entry.translations.get(id);
        return String.format(template, args);
    }

    public String formatSng(String key, Object... args) {
        if (!AppCompatibility.getInstance().getAppIsLocalized()) {
            return String.format(key, args);
        }

        wwPOEntry entry = currentPO.dict.get(key);
        if (entry != null) {
            // Only the first translation is used, even for plural entries.
            return String.format(entry.translations.get(0), args);
        }
        Map<String, Object> eventMap = new HashMap<>(1);
        eventMap.put("device_lang", currentLang);
        eventMap.put("missing_string", key);
        eventMap.put("component", COMPONENT_NAME);
        WWSignal.logEvent("LOCA_LOOKUP_STRING_MISS", eventMap);
        LoggingHelper.w(TAG, "Cannot find: (" + key + ") in po file.");
        return String.format(key, args);
    }
}
