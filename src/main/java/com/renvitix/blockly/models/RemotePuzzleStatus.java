package com.renvitix.blockly.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the remote puzzles status.
 */
public class RemotePuzzleStatus {

    /**
     * RemotePuzzleStatus: built from a JSON object holding a puzzleMap object and a puzzles array.
     */
    private static final String TAG = "RemotePuzzleStatus";

    /*
     * Static Fields
     */
    private static final String kPuzzleMap = "puzzleMap";
    private static final String kPuzzles = "puzzles";

    /*
     * Instance Fields
     */
    private PuzzleMap _puzzleMap;
    private PuzzleStatusList _statusList;

    /*
     * Accessors
     */
    public PuzzleMap getPuzzleMap() {
        return _puzzleMap;
    }

    /**
     * Parse a JSON object and retrieve data of the statues list
     * 
     * @param jsonObject
     * @return
     * @throws JSONException
     *             If the input string couldn't be parsed.
     */
    public static RemotePuzzleStatus parseJsonObject(JSONObject jsonObject) throws JSONException {

        // A null object yields null rather than an empty status.
        if (jsonObject == null) {
            return null;
        }

        RemotePuzzleStatus remotePuzzleStatus = new RemotePuzzleStatus();

        // The puzzleMap key is required, and so is its version; a missing one throws.
        remotePuzzleStatus._puzzleMap = PuzzleMap.parseJsonObject((JSONObject) jsonObject.getJSONObject(kPuzzleMap));

        // The puzzles key is required and must be an array; statuses with duplicate ids collapse
        // to the last one.
        JSONArray statusesArray = jsonObject.getJSONArray(kPuzzles);
        remotePuzzleStatus._statusList = PuzzleStatusList.parseJsonObject(statusesArray);

        return remotePuzzleStatus;
    }

    public void setPuzzleMap(final PuzzleMap puzzleMap) {
        this._puzzleMap = puzzleMap;
    }

    public PuzzleStatusList getStatusList() {
        return _statusList;
    }

    public void setStatusList(final PuzzleStatusList aValue) {
        _statusList = aValue;
    }

}
