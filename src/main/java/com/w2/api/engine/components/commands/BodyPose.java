/*
 * Describes a target body pose made of x, y, a heading, a time, a mode, a direction and a
 * theta-wrapping flag, and serializes it to the robot's JSON form. The heading is stored in
 * radians and written in degrees under "degree". Mode and direction travel as enum ordinals, so
 * the declaration order of each enum is part of the wire format. parseJson resets every field and
 * uses zero, GLOBAL, FORWARD or false for any key that is missing.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyPose implements RobotCommand {
    private static final String POSE_DEGREES = "degree";
    private static final String POSE_DIRECTION = "dir";
    private static final String POSE_MODE = "mode";
    private static final String POSE_TIME = "time";
    private static final String POSE_WRAP_THETA = "wrap_theta";
    private static final String POSE_X = "x";
    private static final String POSE_Y = "y";
    private PoseDirection direction;
    private PoseMode mode;
    private double radians;
    private double time;
    private boolean wrapTheta;
    private double x;
    private double y;

    /**
     * Serialized by ordinal, so FORWARD is 0, BACKWARD is 1 and INFERRED is 2; inserting or
     * reordering constants changes the numbers that are sent.
     */
    public enum PoseDirection {
        WW_POSE_DIRECTION_FORWARD,
        WW_POSE_DIRECTION_BACKWARD,
        WW_POSE_DIRECTION_INFERRED
    }

    /**
     * The ordinal is the wire value, from GLOBAL as 0 up to TEMP_GLOBAL as 5.
     */
    public enum PoseMode {
        WW_POSE_MODE_GLOBAL,
        WW_POSE_MODE_RELATIVE_COMMAND,
        WW_POSE_MODE_RELATIVE_MEASURED,
        WW_POSE_MODE_SET_GLOBAL,
        WW_POSE_MODE_SET_TEMP_GLOBAL,
        WW_POSE_MODE_TEMP_GLOBAL
    }

    /**
     * An all-zero pose in global mode, moving forward, with no theta wrapping.
     */
    public BodyPose() {
        this(0.0d, 0.0d, 0.0d, 0.0d, PoseMode.WW_POSE_MODE_GLOBAL, PoseDirection.WW_POSE_DIRECTION_FORWARD, false);
    }

    public BodyPose(double x, double y, double radians, double time, PoseMode mode, PoseDirection direction, boolean wrapTheta) {
        this.x = x;
        this.y = y;
        this.radians = radians;
        this.time = time;
        this.mode = mode;
        this.direction = direction;
        this.wrapTheta = wrapTheta;
    }

    public BodyPose(double x, double y, double radians, double time, PoseMode mode) {
        this(x, y, radians, time, mode, PoseDirection.WW_POSE_DIRECTION_FORWARD, false);
    }

    public BodyPose(double x, double y, double radians, double time, PoseMode mode, PoseDirection direction) {
        this(x, y, radians, time, mode, direction, false);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(POSE_X, this.x);
        json.put(POSE_Y, this.y);
        // Radians become degrees by dividing by pi and multiplying by 180, so a heading of pi/2 is
        // sent as 90.
        json.put(POSE_DEGREES, (this.radians / 3.141592653589793d) * 180.0d);
        json.put(POSE_TIME, this.time);
        // mode and direction must not be null here, because ordinal() is called on them.
        json.put(POSE_MODE, this.mode.ordinal());
        json.put(POSE_DIRECTION, this.direction.ordinal());
        json.put(POSE_WRAP_THETA, this.wrapTheta);
        return json;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            double y = 0.0d;
            double x = json.has(POSE_X) ? json.getDouble(POSE_X) : 0.0d;
            if (json.has(POSE_Y)) {
                y = json.getDouble(POSE_Y);
            }
            // Degrees are divided by 180 here and multiplied by pi in the setRadians call below,
            // so 90 becomes 0.5 and then pi/2.
            double degree = (json.has(POSE_DEGREES) ? json.getDouble(POSE_DEGREES) : 0.0d) / 180.0d;
            double time = json.has(POSE_TIME) ? json.getDouble(POSE_TIME) : 0.0d;
            // The parsed integer indexes values() directly, so a number outside 0..5 throws
            // ArrayIndexOutOfBoundsException.
            PoseMode mode = json.has(POSE_MODE) ? PoseMode.values()[json.getInt(POSE_MODE)] : PoseMode.WW_POSE_MODE_GLOBAL;
            PoseDirection direction = json.has(POSE_DIRECTION) ? PoseDirection.values()[json.getInt(POSE_DIRECTION)] : PoseDirection.WW_POSE_DIRECTION_FORWARD;
            boolean wrapTheta = json.has(POSE_WRAP_THETA) ? json.getBoolean(POSE_WRAP_THETA) : false;
            // All values are read before any field is assigned, so a parse exception leaves the
            // previous pose untouched.
            setX(x);
            setY(y);
            setRadians(degree * 3.141592653589793d);
            setTime(time);
            setMode(mode);
            setDirection(direction);
            this.wrapTheta = wrapTheta;
        }
    }

    public double getTime() {
        return this.time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public PoseMode getMode() {
        return this.mode;
    }

    public void setMode(PoseMode mode) {
        this.mode = mode;
    }

    public PoseDirection getDirection() {
        return this.direction;
    }

    public void setDirection(PoseDirection direction) {
        this.direction = direction;
    }

    public double getX() {
        return this.x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return this.y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getRadians() {
        return this.radians;
    }

    public void setRadians(double radians) {
        this.radians = radians;
    }
}
