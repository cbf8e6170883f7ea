/*
 * Sends an empty JSON object and ignores any input to parseJson, so the command has no parameters
 * and keeps no state.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadBang implements RobotCommand {
    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject();
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
    }
}
