/*
 * Kidnap sensor reading reduced to one detected flag, parsed from the shared "flag" key.
 */
package com.w2.impl.engine.component.sensors;

import static com.w2.impl.engine.component.sensors.Constants.WW_SENSOR_VALUE_FLAG;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

public class Kidnap implements RobotSensor {
    private boolean detected;

    public Kidnap(final boolean detected) {
        this.detected = detected;
    }

    public Kidnap() {
        this(false);
    }

    public boolean getDetected() {
        return detected;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        // A missing key or any value other than 1, such as 0 or 2, gives false; a null object
        // keeps the last value instead.
        detected = jsonObject.has(WW_SENSOR_VALUE_FLAG) && (jsonObject.getInt(WW_SENSOR_VALUE_FLAG) == 1);
    }
}
