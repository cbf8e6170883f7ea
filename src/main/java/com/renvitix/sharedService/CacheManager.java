package com.renvitix.sharedService;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CacheManager is supposed to be used by components to cache permanent data. It uses a json file
 * to save cached data from every component.
 */
public class CacheManager {
  private static final String CACHE_FILENAME = "WWCache.json";
  private static final String TAG = "CacheManager";

  private File cacheFile;
  private Context context;
  private CacheHistory cacheHistory;

  private static CacheManager instance = null;

  /**
   * Lazily creates the single instance without synchronization, so the first call is expected to
   * come from one thread. init() must run before any cached values can be read or written.
   */
  public static CacheManager getInstance() {
    if (instance == null) {
      instance = new CacheManager();
    }
    return instance;
  }

  /**
   * Initialize the CacheManager with the given context.
   * @param c the context used to locate the cache file
   */
  public void init(Context c) {
    Log.i(TAG, "CacheManager init");
    this.context = c;
    // getExternalFilesDir(null) can return null when external storage is unavailable; the cache
    // then stays uninitialized.
    File externalDir = this.context.getExternalFilesDir(null);
    if (externalDir == null) {
      Log.e(TAG, "External storage unavailable");
      return;
    }
    cacheFile = new File(externalDir.getPath(),
        CACHE_FILENAME);

    String jsonStr;
    // load returns null when the file is missing or unreadable; an empty history is then used and
    // the file is created on the first save.
    jsonStr = wwSaveLoadManager.load(cacheFile);
    if (jsonStr != null) {
      cacheHistory = new CacheHistory();
      try {
        // fromJson clears the map before parsing, so malformed JSON caught below may leave only
        // the entries parsed before the error.
        cacheHistory.fromJson(new JSONObject(jsonStr));
      } catch (JSONException e) {
        Log.w(TAG, "Invalid JSON", e);
      }
    } else {
      cacheHistory = new CacheHistory();
    }
  }
  /**
   * Get a single cached String value from the given component, service name, and key
   * @param component component name
   * @param service service name
   * @param key the key to retrieve value
   * @return the value associated with the given key IF the key exists. Returns null if the key does
   * not exist.
   */
  public String getVal(String component, String service, String key) {
    // This is null only before init(); callers get null, the same as for a missing key.
    if (cacheHistory == null) {
      Log.w(TAG, "Trying to get cache while the cache history is null");
      return null;
    }

    return cacheHistory.getVal(component, service, key);
  }

  /**
   * Remove the cached values of the given component and service name.
   * @param component component name
   * @param service service name
   * @param key the key to retrieve value
   */
  public void clearCache(String component, String service, String key) {
    if (cacheHistory == null) {
      return;
    }
    //TODO: use specific remove. use the parameter
    cacheHistory.remove(component, service);
    saveCacheFile();
  }
  /**
   * Clear all cached values for all components and services
   */
  public void clearAllCache() {
    // Unlike the other mutators this needs no init() check, but saveCacheFile then uses cacheFile,
    // which is still null if init() has not run.
    cacheHistory = new CacheHistory();
    saveCacheFile();
  }

  /**
   * Save a cached history with a HashMap<String, String> for values and its key
   * @param component component name
   * @param service service name
   * @param values a set of values formatted as a HashMap, the hash key must be the same as the
   *               key associated with the value
   */
  public void setCache(String component, String service, HashMap<String, String> values) {
    if (cacheHistory == null) {
      Log.e(TAG, "perm history is null");
      return;
    }
    // Replaces the whole value map for this component and service, and keeps a reference to the
    // caller's HashMap rather than merging it in.
    cacheHistory.put(component, service, values);
    saveCacheFile();
  }

  /**
   * Save a single cached value to the corresponding component, service name, and key
   * @param component component name
   * @param service service name
   * @param key the key to retrieve value
   * @param value the value to cache
   */
  public void setCache(String component, String service, String key, String value) {
    if (cacheHistory == null) {
      Log.e(TAG, "perm history is null");
      return;
    }

    cacheHistory.put(component, service, key, value);
    Log.i(TAG, "save to cache component:" + component + ", service: " + service +
      ", key:" + key + ", val: " + value);
    // Every single put rewrites the whole JSON file, so the cost of a write grows with the total
    // cache size.
    saveCacheFile();
  }

  private void saveCacheFile() {
    try {
      // save logs and swallows IO errors, so a failed write leaves memory and disk out of sync
      // without the caller knowing.
      wwSaveLoadManager.save(cacheHistory.toJson().toString(), cacheFile);
    } catch (JSONException e) {
      Log.w(TAG, "JSON serialization error", e);
    }
  }

  /**
   * A combined container for Cache information. Basically a list of Caches.
   */
  private class CacheHistory {
    /**
     * Key is component + "_" + service, so ("a_b", "c") and ("a", "b_c") share one slot.
     */
    public Map<String, Map<String, String>> map = new HashMap<>();

    private String combinedComponentServiceName(String component, String service) {
      return component + "_" + service;
    }

    public String getVal(String component, String service, String key) {
      String combinedName = combinedComponentServiceName(component, service);

      if (!map.containsKey(combinedName)) {
        Log.d(TAG, "No cached data exist for component: " + component + " and service: " + service);
        return null;
      }

      if (!map.get(combinedName).containsKey(key)) {
        Log.d(TAG, "No key found: " + key);
        return null;
      }

      return map.get(combinedName).get(key);
    }

    public void remove(String component, String service) {
      String combinedName = combinedComponentServiceName(component, service);
      if (map.containsKey(combinedName)) {
        map.remove(combinedName);
        Log.i(TAG, "Clear cache for component: " + component + ", service: " + service);
      }
    }

    public void put(String component, String service, String key, String value) {
      String combinedName = combinedComponentServiceName(component, service);
      if (!map.containsKey(combinedName)) {
        map.put(combinedName, new HashMap<String, String>());
      }

      // The cast holds because every path that fills the map stores a HashMap.
      HashMap<String, String> cacheSpaceMap = (HashMap<String, String>) map.get(combinedName);

      // Cannot be null after the containsKey insert above unless a null value was stored for this
      // name.
      if (cacheSpaceMap == null) {
        cacheSpaceMap = new HashMap<>();
      }
      cacheSpaceMap.put(key, value);
      map.put(combinedName, cacheSpaceMap);
    }

    public void put(String component, String service, HashMap<String, String> values) {
      String combinedName = combinedComponentServiceName(component, service);
      map.put(combinedName, values);
    }

    public JSONObject toJson() throws JSONException {
      JSONObject jsonObj = new JSONObject();

      JSONArray jsonArray = new JSONArray();

      // File layout: {"caches":[{"component_service":name,"values":{key:value,...}},...]}.
      for (String componentServiceStr: map.keySet()) {
        JSONObject singleCacheJsonObject = new JSONObject();
        singleCacheJsonObject.put(COMPONENT_SERVICE, componentServiceStr);

        HashMap<String, String> cacheValues = (HashMap<String, String>) map.get(componentServiceStr);
        JSONObject valuesJsonObject = new JSONObject();
        for (String key : cacheValues.keySet()) {
          valuesJsonObject.put(key, cacheValues.get(key));
        }

        singleCacheJsonObject.put(VALUES, valuesJsonObject);
        jsonArray.put(singleCacheJsonObject);
      }
      jsonObj.put(CACHES, jsonArray);

      return jsonObj;
    }

    private static final String COMPONENT_SERVICE = "component_service";  //the combined name
    private static final String VALUES = "values";
    private static final String CACHES = "caches";

    public void fromJson(JSONObject jsonObj) throws JSONException {
      if (jsonObj == null) {
        return;
      }

      map.clear();
      // getJSONArray and the getters below throw JSONException when a field is missing, which
      // aborts the load partway through.
      JSONArray cacheJsonArray = jsonObj.getJSONArray(CACHES);
      for (int i = 0; i < cacheJsonArray.length(); i++) {
        JSONObject singleCacheObject = cacheJsonArray.getJSONObject(i);
        String componentServiceStr = singleCacheObject.getString(COMPONENT_SERVICE);
        JSONObject valuesObject = singleCacheObject.getJSONObject(VALUES);

        HashMap<String, String> valuesMap = new HashMap<>();
        Iterator<String> iter = valuesObject.keys();
        while (iter.hasNext()) {
          String key = iter.next();
          // getString converts non-string JSON values to their text form.
          valuesMap.put(key, valuesObject.getString(key));
        }

        map.put(componentServiceStr, valuesMap);
      }
    }
  }
}
