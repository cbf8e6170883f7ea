/*
 * Connection event that reports a robot connection failure. Its state is fixed to Failed and its
 * message comes from the connection exception. It copies out the exception's APIException cause,
 * the state the connection was in before failing, and the cause's error code.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.connection.RobotConnectionException;
import com.w2.api.engine.robots.connection.RobotConnectionState;

public class RobotConnectionFailed extends RobotConnectionEvent {

    private final APIException cause;
    private final RobotConnectionState lastState;
    private final APIException.ErrorCode errorCode;

    public RobotConnectionFailed(Robot robot, RobotConnectionException exception) {
        super(robot, RobotConnectionState.Failed, exception.getErrorMessage());
        this.cause = exception.getCause();
        this.lastState = exception.getLastState();
        // The exception's cause must be non-null, since its error code is read here when the event
        // is built.
        this.errorCode = exception.getCause().getErrorCode();
    }

    public APIException getCause() {
        return cause;
    }

    public RobotConnectionState getLastState() {
        return lastState;
    }

    public APIException.ErrorCode getErrorCode() {
        return errorCode;
    }
}
