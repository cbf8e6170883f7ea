package com.renvitix.blockly.models;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a puzzle status list, the list is keyed by puzzle id.
 * Implements a static function to decode and object.
 */
public class PuzzleStatusList {

    /*
     * Instance Fields
     */
    private HashMap<String, PuzzleStatus> puzzleStatuses;

    /*
     * Initialization
     */
    public PuzzleStatusList() {
        super();
        // Statuses are keyed by puzzle id, so at most one status is kept per id.
        puzzleStatuses = new HashMap<String, PuzzleStatus>();
    }

    public HashMap<String, PuzzleStatus> getPuzzleStatuses() {
        return puzzleStatuses;
    }

    /**
     * Keeps the first status for an id and ignores later ones and nulls; unlike the parse below,
     * it never replaces an entry.
     */
    public void addStatusToList(PuzzleStatus aStatus) {
        if (aStatus != null && this.puzzleStatuses.get(aStatus.getId()) == null) {
            this.puzzleStatuses.put(aStatus.getId(), aStatus);
        }
    }

    // Utility method to retrieve individual puzzle status
    public PuzzleStatus puzzleStatusById(String puzzleId) {
        // Returns null for an unknown id.
        return this.puzzleStatuses.get(puzzleId);
    }

    /**
     * transform the object to a JSON array string.
     * 
     * @return Json array string of the puzzle statuses in this list.
     * @throws JSONException
     */
    public String toJson() throws JSONException {
        // The map has no fixed order, so the array order can differ between calls and does not
        // follow the input order.
        JSONArray jsonObject = new JSONArray();
        for(PuzzleStatus puzzleStatus : this.puzzleStatuses.values()) {
            jsonObject.put(puzzleStatus.toJsonObject());
        }
        return jsonObject.toString();
    }

    /**
     * Parse a JSON object and retrieve data of the statues list
     * 
     * @param statusesArray
     * @return
     * @throws JSONException
     *             If the input string couldn't be parsed.
     */
    public static PuzzleStatusList parseJsonObject(JSONArray statusesArray) throws JSONException {
        // A later status with the same id overwrites an earlier one, so the last duplicate in the
        // array wins.
        PuzzleStatusList puzzleStatusList = new PuzzleStatusList();
        for (int i = 0; i < statusesArray.length(); i++) {
            // Every element must be an object holding an id and a version, or the whole list fails
            // to parse.
            JSONObject status = statusesArray.getJSONObject(i);
            PuzzleStatus puzzleStatus = PuzzleStatus.parseJsonObject(status);
            puzzleStatusList.puzzleStatuses.put(puzzleStatus.getId(), puzzleStatus);
        }

        return puzzleStatusList;
    }

    /**
     * Return a Puzzle Status List object from the given json string.
     * 
     * @param jsonString
     *            json serialization of a Puzzle Status List object.
     * @return A new Puzzle Status List object, or null in case the input string was null or empty.
     * @throws JSONException
     *             if the input string couldn't be parsed.
     */
    public static PuzzleStatusList parseJsonData(String jsonString) throws JSONException {
        // A null or empty string yields null, while an empty array "[]" yields an empty list.
        if (jsonString == null || jsonString.length() == 0) {
            return null;
        }

        JSONArray jsonObject = new JSONArray(jsonString);
        PuzzleStatusList puzzleStatusList = PuzzleStatusList.parseJsonObject(jsonObject);

        return puzzleStatusList;
    }
}
