/*
 * Holds a head angle in radians and exchanges it with JSON as degrees under the "degree" key,
 * converting in getAngle and setAngle.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadPosition implements RobotCommand {
    protected static final String ANGLE = "degree";
    protected static final String RADIAN = "radian";
    protected double radian;

    public HeadPosition() {
        this(0.0d);
    }

    public HeadPosition(double radian) {
        this.radian = radian;
    }

    public double getAngle() {
        return Math.toDegrees(this.radian);
    }

    public void setAngle(double angle) {
        this.radian = Math.toRadians(angle);
    }

    public double getRadian() {
        return this.radian;
    }

    public void setRadian(double radian) {
        this.radian = radian;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // For example, a stored radian value of pi/4 is sent as 45.0.
        json.put(ANGLE, getAngle());
        return json;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            // A missing key sets the angle to 0, while a null object leaves it unchanged.
            setAngle(json.has(ANGLE) ? json.getDouble(ANGLE) : 0.0d);
        }
    }
}
