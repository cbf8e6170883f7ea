package com.w2.api.engine.components;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command for a robot, written to and read from its JSON form.
 */
public interface RobotCommand {

    /**
     * toJson writes this command out; parseJson fills it from the same JSON form.
     */
    JSONObject toJson() throws JSONException;

    void parseJson(JSONObject json) throws JSONException;
}
