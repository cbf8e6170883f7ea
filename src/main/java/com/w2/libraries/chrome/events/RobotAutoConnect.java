/*
 * An event carrying the Robot that auto-connect has just connected, for listeners on the event
 * bus.
 */
package com.w2.libraries.chrome.events;

import com.w2.api.engine.robots.Robot;

/**
 * A robot was connected by auto-connect.
 */
public class RobotAutoConnect implements WWEvent {

    private final Robot robot;

    public RobotAutoConnect(Robot robot) {
        this.robot = robot;
    }

    public Robot getRobot() {
        return robot;
    }
}
