package com.w2.api.engine.components;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sensor reading, read from its JSON form.
 */
public interface RobotSensor {

    /**
     * Fills this reading from json; RobotSensorId.getSensorClass names the class a sensor's
     * reading uses.
     */
    void parseJson(JSONObject json) throws JSONException;
}
