package com.w2.libraries.chrome.events;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;

/**
 * A robot's name, colour, greeting or volume has been changed; posted on the robot's bus.
 */
public class RobotPersonalityUpdated implements RobotEvent {

    /**
     * Held as RobotImpl but returned as the public Robot type, so subscribers need no impl
     * classes.
     */
    private final RobotImpl robot;

    public RobotPersonalityUpdated(RobotImpl robot) {
        this.robot = robot;
    }

    @Override
    public Robot getRobot() {
        return robot;
    }
}
