package com.renvitix.blockly.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>
 * Represents a puzzleMap
 */
public class PuzzleMap {

    /**
     * PuzzleMap: the JSON keys read from a puzzle map are url, version and indexes.
     */
    private static final String TAG = "PuzzleMap";

    /*
     * Static Fields
     */
    private static final String kUrl = "url";
    private static final String kVersion = "version";
    private static final String kPuzzleCoordinates = "indexes";

    /*
     * Instance Fields
     */
    private String _url;
    private Object _puzzleCoordinates;
    private Version _version;

    /**
     * Returns null for a null object; url and indexes are optional and become null when missing,
     * but version is required.
     */
    public static PuzzleMap parseJsonObject(JSONObject jsonObject) throws JSONException {

        PuzzleMap puzzleMap = new PuzzleMap();

        if (jsonObject == null) {
            return null;
        }
        puzzleMap._url = jsonObject.has(kUrl) ? jsonObject.getString(kUrl) : null;
        puzzleMap._version = Version.parseJsonObject((JSONObject) jsonObject.getJSONObject(kVersion));
        // The indexes value is kept as whatever JSON type it holds (object, array or primitive),
        // so callers must check its type.
        puzzleMap._puzzleCoordinates = jsonObject.has(kPuzzleCoordinates) ? jsonObject.get(kPuzzleCoordinates) : null;

        return puzzleMap;
    }

    /**
     * Return a PuzzleMap json object with the given jsonString.
     *
     * @param jsonString The json string that want to be serialize into a json object.
     * @return A new PuzzleMap, or null in case the input string was null or empty.
     * @throws JSONException If the input string couldn't be parsed.
     */
    public static PuzzleMap parseJsonString(String jsonString) throws JSONException {
        // A null or empty string yields null instead of throwing, so callers must handle a null
        // map.
        if (jsonString == null || jsonString.length() == 0) {
            return null;
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        PuzzleMap puzzleMap = PuzzleMap.parseJsonObject(jsonObject);

        return puzzleMap;
    }

    /*
     * Accessors
     */
    public Object getPuzzleCoordinates() {
        return _puzzleCoordinates;
    }

    public void setPuzzleCoordinates(Object aValue) {
        _puzzleCoordinates = aValue;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String aValue) {
        _url = aValue;
    }

    public Version getVersion() {
        return _version;
    }

    public void setVersion(Version aValue) {
        _version = aValue;
    }

}
