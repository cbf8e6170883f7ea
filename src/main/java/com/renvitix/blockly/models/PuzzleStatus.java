/*
 * Holds a puzzle's progress and availability record and converts it to and from JSON.
 * parseJsonObject fills every field, requiring only "id" and "version" and giving the rest
 * defaults; toJsonObject writes them back under the same keys, and toJson and parseJsonData wrap
 * these two for strings. PuzzleStatusList calls both directions for each entry of its array. A
 * parsed status always has a version and a non-null dependentOn array, which toJsonObject relies
 * on.
 */
package com.renvitix.blockly.models;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the status of a puzzle
 */
public class PuzzleStatus {

    private static final String kId = "id";
    private static final String kTitle = "title";
    private static final String kIcon = "icon";
    private static final String kLevel = "level";
    private static final String kVersion = "version";
    private static final String kUrl = "url";
    private static final String kTotalChallenges = "totalChallenges";
    private static final String kStatus = "status";
    private static final String kAvailableDate = "availableDate";
    private static final String kIsAvailable = "isAvailable";
    private static final String kDependentOn = "dependentOn";
    private static final String kRobotType = "robotType";
    /**
     * Default robot type, used both by the field initializer and when parsed JSON lacks
     * "robotType".
     */
    private static final String kRobotTypeDash = "Dash";


    /*
     * Instance Fields
     */
    private String _id;
    private String _title;
    private String _icon;
    private String _level;
    private Version _version;
    private String _url;
    private int _totalChallenges;
    private int _status;
    private String _availableDate;
    /**
     * A status built with the constructor starts unavailable, but parseJsonObject treats a missing
     * "isAvailable" key as available.
     */
    private boolean _isAvailable = false;
    private String[] _dependentOn;
    private String _robotType = kRobotTypeDash;


    public String getId() {
        return _id;
    }

    public void setId(String aStatus) {
        _id = aStatus;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String aStatus) {
        _title = aStatus;
    }

    public String getIcon() {
        return _icon;
    }

    public void setIcon(String aStatus) {
        _icon = aStatus;
    }

    public String getLevel() {
        return _level;
    }

    public void setLevel(String aStatus) {
        _level  = aStatus;
    }

    public Version getVersion() {
        return _version;
    }

    public void setVersion(Version aStatus) {
        _version  = aStatus;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String aStatus) {
        _url  = aStatus;
    }

    public int getTotalChallenges() {
        return _totalChallenges;
    }

    public void setTotalChallenges(int aStatus) {
        _totalChallenges  = aStatus;
    }

    public int getStatus() {
        return _status;
    }

    public void setStatus(int aStatus) {
        _status = aStatus;
    }

    public String getAvailableDate() {
        return _availableDate;
    }

    public void setAvailableDate(String aDate) {
        _availableDate = aDate;
    }

    public String[] getDependentOn() {
        return _dependentOn;
    }

    public void setDependentOn(String[] aValue) {
        _dependentOn = aValue;
    }

    public boolean isAvailable() {
        return _isAvailable;
    }

    public void setIsAvailable(final boolean isAvailable) {
        this._isAvailable = isAvailable;
    }

    public String getRobotType() {
        return _robotType;
    }

    public void setRobotType(String robotType) {
        _robotType = robotType;
    }

    /**
     * transform the object to a JSONObject.
     *
     * @return Json object representing this puzzle status.
     * @throws JSONException
     */
    public JSONObject toJsonObject() throws JSONException {
        // Requires _version and _dependentOn to be non-null; parseJsonObject always sets both, but
        // a status built with the constructor has neither until the setters are called.
        JSONObject output = new JSONObject();
        output.put(kId, this._id);
        output.put(kTitle, this._title);
        output.put(kIcon, this._icon);
        output.put(kLevel, this._level);
        // Nests the version as its own object, matching the shape parseJsonObject reads back
        // through Version.parseJsonObject.
        output.put(kVersion, this._version.toJsonObject());
        output.put(kUrl, this._url);
        output.put(kTotalChallenges, this._totalChallenges);
        output.put(kStatus, this._status);
        // org.json's put drops the key when the value is null, so a null available date is written
        // as an absent key; parsing that output again restores null.
        output.put(kAvailableDate, this._availableDate);
        output.put(kIsAvailable, this._isAvailable);
        // The ids are written as a JSON array in array order; a zero-length array writes [] rather
        // than omitting the key.
        output.put(kDependentOn, new JSONArray(Arrays.asList(this._dependentOn)));
        output.put(kRobotType, this._robotType);
        return output;
    }

    /**
     * transform the object to a JSON string, which represents a dictionary.
     *
     * @return Json string representing this puzzle status.
     * @throws JSONException
     */
    public String toJson() throws JSONException {
        // Same content as toJsonObject, serialized as one JSON object string.
        JSONObject jsonObject = this.toJsonObject();
        return jsonObject.toString();
    }

    /**
     * Parse a JSON object and retrieve data of the statuses list
     *
     * @param jsonObject
     * @return
     * @throws JSONException
     *             If the input string couldn't be parsed.
     */
    public static PuzzleStatus parseJsonObject(JSONObject jsonObject) throws JSONException {
        PuzzleStatus puzzleStatus = new PuzzleStatus();

        // "id" and "version" are the only required keys: a missing one makes getString or
        // getJSONObject throw JSONException.
        puzzleStatus._id = jsonObject.getString(kId);
        // Missing text fields become "" rather than null, except availableDate, which stays null
        // so it round-trips through toJsonObject.
        puzzleStatus._title = jsonObject.has(kTitle) ? jsonObject.getString(kTitle): "";
        puzzleStatus._icon = jsonObject.has(kIcon) ? jsonObject.getString(kIcon) : "";
        puzzleStatus._level = jsonObject.has(kLevel) ? jsonObject.getString(kLevel) : "";
        puzzleStatus._version = Version.parseJsonObject((JSONObject) jsonObject.getJSONObject(kVersion));
        puzzleStatus._url = jsonObject.has(kUrl) ? jsonObject.getString(kUrl) : "";
        // Missing counts default to 0; getInt throws if the value is present but not numeric.
        puzzleStatus._totalChallenges = jsonObject.has(kTotalChallenges) ? jsonObject.getInt(kTotalChallenges) : 0;
        puzzleStatus._status = jsonObject.has(kStatus) ? jsonObject.getInt(kStatus) : 0;
        puzzleStatus._availableDate = jsonObject.has(kAvailableDate) ? jsonObject.getString(kAvailableDate) : null;
        // A missing "isAvailable" means available, so {"id":"a","version":{...}} parses to a
        // status with isAvailable() true.
        puzzleStatus._isAvailable = jsonObject.has(kIsAvailable) ? jsonObject.getBoolean(kIsAvailable) : true;
        puzzleStatus._robotType = jsonObject.has(kRobotType) ? jsonObject.getString(kRobotType) : kRobotTypeDash;
        // Copies the id strings in order; an absent key gives a zero-length array so toJsonObject
        // can always wrap it.
        if (jsonObject.has(kDependentOn)) {
            JSONArray jsonDependentOn = jsonObject.getJSONArray(kDependentOn);
            puzzleStatus._dependentOn = new String[jsonDependentOn.length()];
            for (int i = 0; i < jsonDependentOn.length(); i += 1) {
                puzzleStatus._dependentOn[i] = jsonDependentOn.getString(i);
            }
        }
        else {
            puzzleStatus._dependentOn = new String[0];
        }

        return puzzleStatus;
    }

    /**
     * Return a Puzzle Status object from the given json string.
     *
     * @param jsonString
     * json serialization of a Puzzle object.
     * @return A new Puzzle Status object.
     * @throws JSONException
     * if the input string couldn't be parsed.
     */
    public static PuzzleStatus parseJsonData(String jsonString) throws JSONException {
        // Throws JSONException when the string is not a JSON object; parsing then follows
        // parseJsonObject's rules.
        JSONObject jsonObject = new JSONObject(jsonString);
        PuzzleStatus puzzle = PuzzleStatus.parseJsonObject(jsonObject);

        return puzzle;
    }
}
