/*
 * Holds a body motion command made of a linear velocity, an angular velocity kept in radians, and
 * optional acceleration magnitudes, and converts it to and from the robot's JSON form. Every
 * constructor chains down to the four-argument one, which passes each value through the setters so
 * that the acceleration warnings and the absolute-value step always apply. Angular values are
 * written as degrees and turned back into radians by parseJson, so a toJson then parseJson round
 * trip gives back the velocities and accelerations.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.logging.LoggingHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class BodyLinearAngular implements RobotCommand {
    private static final String ACCELERATION_ANGULAR = "angular_acc_deg_s_s";
    private static final String ACCELERATION_LINEAR = "linear_acc_cm_s_s";
    /**
     * NaN marks an acceleration as unset; toJson leaves out both acceleration keys while either
     * magnitude is NaN.
     */
    public static final double ANGLE_UNDEFINED = Double.NaN;
    private static final String SPEED_ANGULAR_DEG = "angular_deg_s";
    private static final String SPEED_ANGULAR_RAD = "angular_cm_s";
    private static final String SPEED_LINEAR = "linear_cm_s";
    private static final String TAG = "BodyLinearAngular";
    private static final String USE_POSE = "pose";
    private double mAngularAccelerationMagnitude;
    private double mAngularVelocity;
    private double mLinearAccelerationMagnitude;
    private double mLinearVelocity;
    private boolean mUsePose;

    /**
     * Both velocities start at zero, both accelerations are NaN and the pose flag is off.
     */
    public BodyLinearAngular() throws APIException {
        this(0.0d, 0.0d);
    }

    /**
     * The second argument becomes the angular velocity in radians, not a heading; both
     * accelerations start as NaN.
     */
    public BodyLinearAngular(double linearVelocity, double angle) {
        this(linearVelocity, angle, false);
    }

    public BodyLinearAngular(double linearVelocity, double angle, boolean usePose) {
        this(linearVelocity, angle, ANGLE_UNDEFINED, ANGLE_UNDEFINED);
        this.mUsePose = usePose;
    }

    public BodyLinearAngular(double linearVelocity, double angularVelocity, double linearAccelerationMagnitude, double angularAccelerationMagnitude) {
        setLinearVelocity(linearVelocity);
        setAngularVelocity(angularVelocity);
        setAngularAccelerationMagnitude(angularAccelerationMagnitude);
        setLinearAccelerationMagnitude(linearAccelerationMagnitude);
        this.mUsePose = false;
    }

    public double getLinearVelocity() {
        return this.mLinearVelocity;
    }

    public void setLinearVelocity(double linearVelocity) {
        this.mLinearVelocity = linearVelocity;
    }

    public double getLinearAccelerationMagnitude() {
        return this.mLinearAccelerationMagnitude;
    }

    public void setLinearAccelerationMagnitude(double linearAccelerationMagnitude) {
        // NaN fails both tests, so the unset marker passes with no warning and stays NaN after
        // Math.abs; a negative value such as -20 logs a warning and is stored as 20.
        if (linearAccelerationMagnitude == 0.0d) {
            LoggingHelper.w(TAG, "Setting acceleration to 0.0 will make the robot stay at the current velocity.");
        } else if (linearAccelerationMagnitude < 0.0d) {
            LoggingHelper.w(TAG, "Acceleration magnitude should always be positive.");
        }
        this.mLinearAccelerationMagnitude = Math.abs(linearAccelerationMagnitude);
    }

    public double getAngularVelocityAccelerationMagnitude() {
        return this.mAngularAccelerationMagnitude;
    }

    /**
     * Same rule as the linear setter; the value stays in radians and is converted to degrees only
     * in toJson.
     */
    public void setAngularAccelerationMagnitude(double angularAccelerationMagnitude) {
        if (angularAccelerationMagnitude == 0.0d) {
            LoggingHelper.w(TAG, "Setting acceleration to 0.0 will make the robot stay at the current velocity.");
        } else if (angularAccelerationMagnitude < 0.0d) {
            LoggingHelper.w(TAG, "Acceleration magnitude should always be positive.");
        }
        this.mAngularAccelerationMagnitude = Math.abs(angularAccelerationMagnitude);
    }

    public double getAngularVelocity() {
        return this.mAngularVelocity;
    }

    public void setAngularVelocity(double angularVelocity) {
        this.mAngularVelocity = angularVelocity;
    }

    public void setUsePose(boolean usePose) {
        this.mUsePose = usePose;
    }

    public boolean getUsePose() {
        return this.mUsePose;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(SPEED_LINEAR, this.mLinearVelocity);
        // Radians become degrees on the wire, so an angular velocity of 0.5 is sent as about
        // 28.65.
        json.put(SPEED_ANGULAR_DEG, Math.toDegrees(this.mAngularVelocity));
        // The pose flag is written only when true, so a receiver sees a missing key for false.
        if (this.mUsePose) {
            json.put(USE_POSE, this.mUsePose);
        }
        // The two accelerations are sent together or not at all, so setting only one of them
        // leaves both out of the output.
        if (!Double.isNaN(this.mLinearAccelerationMagnitude) && !Double.isNaN(this.mAngularAccelerationMagnitude)) {
            json.put(ACCELERATION_LINEAR, this.mLinearAccelerationMagnitude);
            json.put(ACCELERATION_ANGULAR, Math.toDegrees(this.mAngularAccelerationMagnitude));
        }
        return json;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        double angular;
        double linearAccMagnitude;
        double angularAccMagnitude;
        if (json != null) {
            double liearV = json.has(SPEED_LINEAR) ? json.getDouble(SPEED_LINEAR) : 0.0d;
            // A value under angular_cm_s is taken as is and wins over angular_deg_s, which is
            // converted to radians; when neither key is present the angular velocity is 0.
            if (json.has(SPEED_ANGULAR_RAD)) {
                angular = json.getDouble(SPEED_ANGULAR_RAD);
            } else if (json.has(SPEED_ANGULAR_DEG)) {
                angular = Math.toRadians(json.getDouble(SPEED_ANGULAR_DEG));
            } else {
                angular = 0.0d;
            }
            setLinearVelocity(liearV);
            setAngularVelocity(angular);
            // A missing acceleration key yields NaN, so a message without accelerations is
            // serialized again without them.
            if (json.has(ACCELERATION_LINEAR)) {
                linearAccMagnitude = json.getDouble(ACCELERATION_LINEAR);
            } else {
                linearAccMagnitude = Double.NaN;
            }
            if (json.has(ACCELERATION_ANGULAR)) {
                angularAccMagnitude = Math.toRadians(json.getDouble(ACCELERATION_ANGULAR));
            } else {
                angularAccMagnitude = Double.NaN;
            }
            setLinearAccelerationMagnitude(linearAccMagnitude);
            setAngularAccelerationMagnitude(angularAccMagnitude);
            // When the key is absent the previous pose flag is kept rather than reset.
            if (json.has(USE_POSE)) {
                this.mUsePose = json.getBoolean(USE_POSE);
            }
        }
    }
}
