/*
 * Beacon sensor reading that holds a left and a right numeric value, parsed from the "dataL" and
 * "dataR" keys; both start at 0 with the no-argument constructor.
 */
package com.w2.impl.engine.component.sensors;

import static com.w2.impl.engine.component.sensors.Constants.WW_SENSOR_VALUE_BEACON_DATA_LEFT;
import static com.w2.impl.engine.component.sensors.Constants.WW_SENSOR_VALUE_BEACON_DATA_RIGHT;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

public class Beacon implements RobotSensor {
    private double dataLeft;

    public double getDataLeft() {
        return dataLeft;
    }

    private double dataRight;

    public double getDataRight() {
        return dataRight;
    }
    public Beacon(final double dataLeft, final double dataRight) {
        this.dataLeft = dataLeft;
        this.dataRight = dataRight;
    }

    public Beacon() {
        this(0, 0);
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        // Both keys are required, and a missing one throws JSONException. If only "dataR" is
        // missing, the left value has already been overwritten when the exception is thrown.
        this.dataLeft = jsonObject.getDouble(WW_SENSOR_VALUE_BEACON_DATA_LEFT);
        this.dataRight = jsonObject.getDouble(WW_SENSOR_VALUE_BEACON_DATA_RIGHT);
    }
}
