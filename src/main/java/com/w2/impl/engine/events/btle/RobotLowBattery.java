package com.w2.impl.engine.events.btle;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;

/**
 * Posted when a robot reports a low battery.
 */
public class RobotLowBattery implements RobotEvent {

    /**
     * The only data carried; no battery level is included.
     */
    private final Robot robot;

    public RobotLowBattery(Robot robot) {
        this.robot = robot;
    }

    @Override
    public Robot getRobot() {
        return robot;
    }
}
