/*
 * Sends an empty JSON object as its payload and accepts any input to parseJson, including null,
 * without changing any state.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyCoast implements RobotCommand {
    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject();
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
        }
    }
}
