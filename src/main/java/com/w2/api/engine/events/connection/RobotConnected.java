/*
 * A connection event fixed to the Connected state; the robot and message pass straight through to
 * RobotConnectionEvent.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.connection.RobotConnectionState;

/**
 * Connection event in the Connected state.
 */
public class RobotConnected extends RobotConnectionEvent {

    public RobotConnected(Robot robot, String message) {
        super(robot, RobotConnectionState.Connected, message);
    }
}
