/*
 * Passes an arbitrary JSON object through as the command payload without checking what it
 * contains.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.constants.RobotCommandId;
import com.w2.logging.LoggingHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonSet implements RobotCommand {
    private static final String TAG = "JsonSet";
    private JSONObject _jsonDict = new JSONObject();

    public JsonSet() {
    }

    public JsonSet(String jsonString) {
        try {
            // Text that cannot be parsed is logged and replaced by an empty object, so this
            // constructor does not throw.
            this._jsonDict = new JSONObject(jsonString);
        } catch (JSONException e) {
            LoggingHelper.e(TAG, "json parsing error");
            this._jsonDict = new JSONObject();
        }
    }

    public JsonSet(JSONObject dict) {
        this._jsonDict = dict;
    }

    public static RobotCommandId commandId() {
        return RobotCommandId.JSON_SET;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Returns the stored object itself, so changes to it through any holder alter this
        // command; after parseJson(null) this returns null.
        return this._jsonDict;
    }

    @Override
    public void parseJson(JSONObject jsonDict) throws JSONException {
        this._jsonDict = jsonDict;
    }
}
