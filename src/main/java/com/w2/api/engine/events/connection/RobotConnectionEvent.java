/*
 * An immutable record of a robot, a connection state and a message, each set once in the
 * constructor and read through getters. Subclasses such as RobotConnected and RobotDisconnected
 * fix the state to one value.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.connection.RobotConnectionState;

/**
 * A change of a robot's connection, posted on the system bus and the robot's bus.
 */
public class RobotConnectionEvent implements RobotEvent {

    private final Robot robot;
    /**
     * Compared by identity, since RobotConnectionState defines no equals; match it against that
     * class's shared constants.
     */
    private final RobotConnectionState state;
    private final String message;

    public RobotConnectionEvent(Robot robot, RobotConnectionState state, String message) {
        this.robot = robot;
        this.state = state;
        this.message = message;
    }

    @Override
    public Robot getRobot() {
        return robot;
    }

    public RobotConnectionState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }
}
