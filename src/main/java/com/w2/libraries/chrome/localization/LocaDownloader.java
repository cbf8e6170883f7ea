/*
 * Downloads a component's localization files and records the server's ETag so later requests can
 * be conditional. Constructing a subclass starts the download at once, and the listener handed to
 * DownloadManager reports back through the subclass's onSuccess or onFailure. Each request sends
 * If-None-Match with the last cached ETag, and a 304 reply counts as success. After a fresh
 * download, the version, ETag and save path are stored together in CacheManager.
 * isCachedVersionMatched reads that record to tell whether the saved files belong to a given
 * version.
 */
package com.w2.libraries.chrome.localization;

import android.content.Context;
import android.preference.PreferenceManager;

import com.renvitix.sharedService.CacheManager;
import com.renvitix.sharedService.DownloadManager;
import com.renvitix.sharedService.wwDownloadListener;
import com.w2.logging.LoggingHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.ParseException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class LocaDownloader {
    private static final String TAG = "LocaDownloader";

    private static final String URL_BASE = "https://popo.appmaker.example";
    private static final String URL_BASE_ALPHA = "https://alpha-popo.appmaker.example";
    private static final String URL_BASE_SETTING = "LocalizationUrl";
    private static final String URL_BASE_ALPHA_SETTING = "LocalizationAlphaUrl";
    private static final String ZIP_NAME = "po_zip_bundle";
    private static final String SERVICE_NAME = "localization";

    private static final String E_TAG = "ETag";
    private static final String IF_NONE_MATCH = "If-None-Match";
    /**
     * HTTP 304 Not Modified, sent when the If-None-Match ETag still matches the server's copy.
     */
    private static final int NO_CHANGE_CODE = 304;

    /**
     * Keys under which CacheManager keeps one record per component in the localization service.
     */
    private static final String CACHE_TOKEN_VERSION = "version";
    private static final String CACHE_TOKEN_ETAG = "etag";
    private static final String CACHE_TOKEN_SAVE_PATH = "save_path";

    private final Context context;
    /**
     * As a constant false, the standard setting key and base address are always chosen in getUrl.
     */
    private static final boolean USE_ALPHA = false;

    public LocaDownloader(Context context,
                          String componentName,
                          String version,
                          boolean needUnzip,
                          String fileName,
                          String savePath) {
        this.context = context;
        downloadAndSave(componentName, version, needUnzip, fileName, savePath);
    }

    /**
     * Gives false when no download has been cached yet; otherwise compares strings exactly, so
     * "1.5.0" and "1.5" do not match.
     */
    public static boolean isCachedVersionMatched(String componentName, String version) {
        String cachedVersion = CacheManager.getInstance().getVal(componentName, SERVICE_NAME, CACHE_TOKEN_VERSION);
        return cachedVersion != null && cachedVersion.equals(version);
    }

    private void downloadAndSave(final String componentName,
                                 final String version,
                                 boolean needUnzip,
                                 String fileName,
                                 final String savePath) {
        String url = getUrl(componentName, version, needUnzip, fileName);

        final Header[] headers = new Header[1];
        // This ETag comes from the last successful download; on a first run it is null, and the
        // header is still built, with a null value.
        String gitCode = CacheManager.getInstance().getVal(componentName, SERVICE_NAME, CACHE_TOKEN_ETAG);
        if (gitCode != null) {
            LoggingHelper.i(TAG, "get gitcode:" + gitCode);
        }
        headers[0] = setHeader(gitCode);

        wwDownloadListener handler = new wwDownloadListener() {
            @Override
            public void onSuccess(File resource, Header[] headers) {
                boolean etagUpdated = false;
                // Only the first ETag header (in any case, as HTTP allows) is recorded; version, ETag
                // and save path are cached together so a later version check refers to this exact
                // download.
                for (int i = 0; i < headers.length; i++) {
                    if (headers[i].getName().equalsIgnoreCase(E_TAG)) {
                        etagUpdated = true;
                        HashMap<String, String> cache = new HashMap<String, String>();
                        cache.put(CACHE_TOKEN_VERSION, version);
                        cache.put(CACHE_TOKEN_ETAG, headers[i].getValue());
                        cache.put(CACHE_TOKEN_SAVE_PATH, savePath);
                        CacheManager.getInstance().setCache(componentName, SERVICE_NAME, cache);
                        break;
                    }
                }
                if (!etagUpdated) {
                    LoggingHelper.w(TAG, "Header doesn't contain eTag, something is wrong.");
                }
                LocaDownloader.this.onSuccess();
            }

            @Override
            public void onFailure(int error, Header[] headers) {

                // 304 means the saved files are already current, so the cache record is left
                // unchanged and success is reported.
                if (error == NO_CHANGE_CODE) {
                    LoggingHelper.i(TAG, "Latest file already downloaded");
                    LocaDownloader.this.onSuccess();
                } else {
                    // Any other code, such as 404 or 500, is passed to the subclass unchanged.
                    LocaDownloader.this.onFailure(error);
                }
            }
        };

        // Both the URL and the conditional header are fixed before the request starts, so the
        // cached ETag is read only once per download.
        DownloadManager.getInstance().downloadAndSave(url, context, needUnzip, savePath, handler, headers);
    }

    private String getUrl(String componentName, String version, boolean needUnzip, String fileName) {
        // Each address is a setting, so that another server can stand in; unset, the address above.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(USE_ALPHA
                ? URL_BASE_ALPHA_SETTING
                : URL_BASE_SETTING, USE_ALPHA
                ? URL_BASE_ALPHA
                : URL_BASE)
                + "/" + componentName +
                "/" + version;
        // Example: component chrome_android, version 1.5.0 with needUnzip gives base +
        // "/chrome_android/1.5.0/po_zip_bundle".
        if (needUnzip) {
            url += "/" + ZIP_NAME;
        } else {
            // fileName is appended with no separator, so "/a.po" yields base +
            // "/chrome_android/1.5.0/a.po".
            url += fileName;
        }
        return url;
    }

    /**
     * Builds the If-None-Match header holding the given ETag; it reports no parsed elements.
     */
    private Header setHeader(final String gitCode) {
        return new Header() {
            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }

            @Override
            public String getName() {
                return IF_NONE_MATCH;
            }

            @Override
            public String getValue() {
                return gitCode;
            }
        };
    }

    /**
     * Called after a fresh download or after a 304 reply.
     */
    public abstract void onSuccess();

    /**
     * Called with the status code for every failure other than 304.
     */
    public abstract void onFailure(int errorCode);
}
