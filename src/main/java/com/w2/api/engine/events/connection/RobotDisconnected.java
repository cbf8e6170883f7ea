/*
 * A connection event fixed to the Disconnected state; the robot and message pass straight through
 * to RobotConnectionEvent.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.connection.RobotConnectionState;

/**
 * Connection event in the Disconnected state.
 */
public class RobotDisconnected extends RobotConnectionEvent {

    public RobotDisconnected(Robot robot, String message) {
        super(robot, RobotConnectionState.Disconnected, message);
    }
}
