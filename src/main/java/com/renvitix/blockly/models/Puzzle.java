/*
 * Holds one puzzle's content, built from a JSON string by parseJsonData and read back through
 * plain getters and setters. Parsing fills every field in one pass. Most text fields, the
 * challenges array and the version object must be present, or a JSONException escapes and no
 * Puzzle is returned. robotType and dependentOn are optional and get defaults, so a parsed puzzle
 * never has them null. The version sub-object is handed to Version.parseJsonObject.
 */
package com.renvitix.blockly.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Puzzle {

    /**
     * JSON key names read by parseJsonData; kRobotTypeDash below is not a key but the value used
     * when robotType is absent.
     */
    private static final String kChallenges = "challenges";
    private static final String kDependentOn = "dependentOn";
    private static final String kDescription = "description";
    private static final String kDiagram = "diagram";
    private static final String kIcon = "icon";
    private static final String kLevel = "level";
    private static final String kTitle ="title";
    private static final String kSuccessTitle ="successTitle";
    private static final String kSuccessDescription ="successDescription";
    private static final String kSuccessDiagram ="successDiagram";
    private static final String kVersion = "version";
    private static final String kPuzzleId = "id";
    private static final String kRobotType = "robotType";
    private static final String kRobotTypeDash = "Dash";
    /*
     * Instance Fields
     */
    private String _id;
    private String _level;
    private String _title;
    private String _descriptionString;
    private String _diagram;
    private String _icon;
    private String _successTitle;
    private String _successDescription;
    private String _successDiagram;
    private Version _version;
    /**
     * After parsing, each element is a JSONObject, one per entry of the "challenges" array, in the
     * same order.
     */
    private Object[] _challenges;
    /**
     * After parsing this is never null: an absent "dependentOn" key gives a zero-length array.
     */
    private String[] _dependentOn;
    private String _robotType;

    /**
     * Return a Puzzle object from the given json string.
     *
     * @param jsonString
     *            json serialization of a Puzzle object.
     * @return A new Puzzle object.
     * @throws JSONException
     *             if the input string couldn't be parsed.
     */
    public static Puzzle parseJsonData(String jsonString) throws JSONException {
        // Throws JSONException when the string is not a JSON object, before any Puzzle is created.
        JSONObject jsonObject = new JSONObject(jsonString);

        Puzzle puzzle = new Puzzle();
        // getString throws JSONException for a missing key, so these nine keys are all required;
        // the first missing one aborts the whole parse.
        puzzle._id = jsonObject.getString(kPuzzleId);
        puzzle._level = jsonObject.getString(kLevel);
        puzzle._title = jsonObject.getString(kTitle);
        puzzle._descriptionString = jsonObject.getString(kDescription);
        puzzle._diagram = jsonObject.getString(kDiagram);
        puzzle._icon = jsonObject.getString(kIcon);
        puzzle._successTitle = jsonObject.getString(kSuccessTitle);
        puzzle._successDescription = jsonObject.getString(kSuccessDescription);
        puzzle._successDiagram = jsonObject.getString(kSuccessDiagram);

        // Optional key: a puzzle with no "robotType" gets "Dash", so getRobotType never returns
        // null for a parsed puzzle.
        if (jsonObject.has(kRobotType)) {
            puzzle._robotType = jsonObject.getString(kRobotType);
        }
        else {
            puzzle._robotType = kRobotTypeDash;
        }

        // Required key; getJSONArray throws if it is missing or not an array.
        JSONArray jsonArchivements = jsonObject.getJSONArray(kChallenges);
        puzzle._challenges = new Object[jsonArchivements.length()];
        for (int i = 0; i < jsonArchivements.length(); i += 1) {
            // Each element must itself be a JSON object; a string or number element makes
            // getJSONObject throw, failing the whole parse.
            JSONObject jsonAchievement = jsonArchivements.getJSONObject(i);
            puzzle._challenges[i] = jsonAchievement;
        }

        // Optional key: when present each element is read with getString, so an array of three ids
        // yields a String[3] in the same order.
        if (jsonObject.has(kDependentOn)) {
            JSONArray jsonDependentOn = jsonObject.getJSONArray(kDependentOn);
            puzzle._dependentOn = new String[jsonDependentOn.length()];
            for (int i = 0; i < jsonDependentOn.length(); i += 1) {
                puzzle._dependentOn[i] = jsonDependentOn.getString(i);
            }
        }
        else {
            puzzle._dependentOn = new String[0];
        }

        // Parsed last and required; getJSONObject throws if the key is missing, so the null branch
        // of Version.parseJsonObject is not reached from here.
        puzzle._version = Version.parseJsonObject((JSONObject) jsonObject.getJSONObject(kVersion));

        return puzzle;
    }

    /*
     * Accessors
     */
    public void setId(String aValue) {
        _id = aValue;
    }

    public void setLevel(String aValue) {
        _level = aValue;
    }

    public void setTitle(String aValue) {
        _title = aValue;
    }

    public void setDescriptionString(String aValue) {
        _descriptionString = aValue;
    }

    public void setDependentOn(String[] aValue) {
        _dependentOn = aValue;
    }

    public void setChallenges(Object[] aValue) {
        _challenges = aValue;
    }

    public void setDiagram(String aValue) {
        _diagram = aValue;
    }

    public void setIcon(String aValue) {
        _icon = aValue;
    }

    public void setSuccessTitle(String aValue) {
        _successTitle = aValue;
    }

    public void setSuccessDescription(String aValue) {
        _successDescription = aValue;
    }

    public void setSuccessDiagram(String aValue) {
        _successDiagram = aValue;
    }

    public void setVersion(Version aValue) {
        _version = aValue;
    }

    public String getId() {
        return _id;
    }

    public String getLevel() {
        return _level;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescriptionString() {
        return _descriptionString;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its elements are seen by this
     * Puzzle.
     */
    public String[] getDependentOn() {
        return _dependentOn;
    }

    public Object[] getChallenges() {
        return _challenges;
    }

    public String getDiagram() {
        return _diagram;
    }

    public String getIcon() {
        return _icon;
    }

    public String getSuccessTitle() {
        return _successTitle;
    }

    public String getSuccessDescription() {
        return _successDescription;
    }

    public String getSuccessDiagram() {
        return _successDiagram;
    }

    public Version getVersion() {
        return _version;
    }

    public String getRobotType(){
        return _robotType;
    }

    public void setRobotType(String robotType){ _robotType=robotType;}
}
