package com.w2.api.engine.operators;

import com.w2.api.engine.components.RobotSensor;
import com.w2.api.engine.constants.RobotSensorId;

import java.util.Date;

/**
 * The readings of a robot's sensors at one moment.
 */
public abstract class RobotSensorSet {

    /**
     * getSensor may return null. RobotSensorId.getSensorClass names the class a reading is parsed
     * into.
     */
    public abstract Date getTimestamp();

    /** Milliseconds from the given state to this one. */
    public abstract long millisSinceState(RobotSensorSet state);

    /** The reading of that sensor, or null when the set has none. */
    public abstract RobotSensor getSensor(RobotSensorId id);
}
