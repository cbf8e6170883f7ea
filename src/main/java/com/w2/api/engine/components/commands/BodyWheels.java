/*
 * Carries separate left and right wheel velocities and maps them to the "left_cm_s" and
 * "right_cm_s" JSON keys in both directions. The values are stored and sent unchanged, with no
 * clamping or conversion.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

public final class BodyWheels implements RobotCommand {
    private static final String LEFT_WHEEL_VELOCITY = "left_cm_s";
    private static final String RIGHT_WHEEL_VELOCITY = "right_cm_s";
    protected double leftWheelVelocity;
    protected double rightWheelVelocity;

    public BodyWheels() {
        this(0.0d, 0.0d);
    }

    public BodyWheels(double leftVelocity, double rightVelocity) {
        this.leftWheelVelocity = leftVelocity;
        this.rightWheelVelocity = rightVelocity;
    }

    public double getLeftWheelVelocity() {
        return this.leftWheelVelocity;
    }

    public void setLeftWheelVelocity(double leftWheelVelocity) {
        this.leftWheelVelocity = leftWheelVelocity;
    }

    public double getRightWheelVelocity() {
        return this.rightWheelVelocity;
    }

    public void setRightWheelVelocity(double rightWheelVelocity) {
        this.rightWheelVelocity = rightWheelVelocity;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(LEFT_WHEEL_VELOCITY, this.leftWheelVelocity);
        json.put(RIGHT_WHEEL_VELOCITY, this.rightWheelVelocity);
        return json;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        // A null object leaves both velocities unchanged, but a missing key sets that wheel to
        // 0.0, so a message that holds only left_cm_s also stops the right wheel.
        if (json != null) {
            this.leftWheelVelocity = json.has(LEFT_WHEEL_VELOCITY) ? json.getDouble(LEFT_WHEEL_VELOCITY) : 0.0d;
            this.rightWheelVelocity = json.has(RIGHT_WHEEL_VELOCITY) ? json.getDouble(RIGHT_WHEEL_VELOCITY) : 0.0d;
        }
    }
}
