package com.w2.api.engine.constants;

import com.w2.api.engine.components.sensors.Accelerometer;
import com.w2.api.engine.components.sensors.BodyPose;
import com.w2.api.engine.components.sensors.Button;
import com.w2.api.engine.components.sensors.Distance;
import com.w2.api.engine.components.sensors.Encoder;
import com.w2.api.engine.components.sensors.HeadPosition;
import com.w2.api.engine.components.sensors.Microphone;

/** Unique identifier of a sensor of a Robot; its JSON key is the decimal value.
 * <p>
 * This information is part of the API and is exposed to app developers.
 */
public class RobotSensorId {

    /** A sensor with no reading class. */
    public static final RobotSensorId SENSOR_UNKNOWN              = new RobotSensorId(0, null);

    /**
     * Ids group by thousands: 1000s are buttons, 2000s head and motion, 3000s distance, wheels and
     * sound. The accelerometer's JSON key is "2003".
     */
    public static final RobotSensorId BUTTON_MAIN                 = new RobotSensorId(1000, Button.class);
    public static final RobotSensorId BUTTON_1                    = new RobotSensorId(1001, Button.class);
    public static final RobotSensorId BUTTON_2                    = new RobotSensorId(1002, Button.class);
    public static final RobotSensorId BUTTON_3                    = new RobotSensorId(1003, Button.class);

    public static final RobotSensorId HEAD_POSITION_PAN           = new RobotSensorId(2000, HeadPosition.class);
    public static final RobotSensorId HEAD_POSITION_TILT          = new RobotSensorId(2001, HeadPosition.class);
    public static final RobotSensorId MOTION_BODY_POSE            = new RobotSensorId(2002, BodyPose.class);
    public static final RobotSensorId ACCELEROMETER               = new RobotSensorId(2003, Accelerometer.class);
    /** No reading class: its readings are not parsed. */
    public static final RobotSensorId GYROSCOPE                   = new RobotSensorId(2004, null);

    public static final RobotSensorId DISTANCE_FRONT_LEFT_FACING  = new RobotSensorId(3000, Distance.class);
    public static final RobotSensorId DISTANCE_FRONT_RIGHT_FACING = new RobotSensorId(3001, Distance.class);
    public static final RobotSensorId DISTANCE_BACK               = new RobotSensorId(3002, Distance.class);
    public static final RobotSensorId ENCODER_LEFT_WHEEL          = new RobotSensorId(3003, Encoder.class);
    public static final RobotSensorId ENCODER_RIGHT_WHEEL         = new RobotSensorId(3004, Encoder.class);
    public static final RobotSensorId MICROPHONE                  = new RobotSensorId(3005, Microphone.class);

    /**
     * There is no equals or hashCode, so ids compare by identity; an id built again with the same
     * value is a different key.
     */
    public final int value;
    private final Class sensorClass;

    /**
     * The constructor is public and does not check that a value is unused, so keep new values
     * apart from these.
     */
    public RobotSensorId(int value, Class sensorClass) {
        this.value = value;
        this.sensorClass = sensorClass;
    }

    /** The class a reading of this sensor is parsed into, or null. */
    public Class getSensorClass() {
        // Null for SENSOR_UNKNOWN and GYROSCOPE; check before creating a reading from it.
        return sensorClass;
    }
}
