/*
 * Command holding one angular speed value, written to and read from JSON under the "angular_cm_s"
 * key; the no-argument constructor starts it at 0.
 */
package com.w2.impl.engine.component.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadPositionVelocity implements RobotCommand {
    private static final String ANGULAR_SPEED = "angular_cm_s";
    private double angular_speed;

    public HeadPositionVelocity() {
        this(0);
    }

    public HeadPositionVelocity(final double angular_speed) {
        this.angular_speed = angular_speed;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObj = new JSONObject();
        jsonObj.put(ANGULAR_SPEED, angular_speed);
        return jsonObj;
    }

    @Override
    public void parseJson(final JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }

        // A missing key sets the speed to 0, while a null object returns early and keeps the
        // previous value.
        angular_speed = jsonObject.has(ANGULAR_SPEED) ? jsonObject.getDouble(ANGULAR_SPEED) : 0;
    }
}
