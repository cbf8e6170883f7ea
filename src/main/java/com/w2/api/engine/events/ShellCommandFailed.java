package com.w2.api.engine.events;

import com.w2.api.engine.robots.Robot;

/**
 * Immutable event recording a shell command on a robot that failed, together with the error text.
 * It is the failure counterpart of the executed-command event.
 */
public class ShellCommandFailed implements RobotEvent {

    private final Robot robot;
    private final String command;
    private final String error;

    public ShellCommandFailed(Robot robot, String command, String error) {
        this.robot = robot;
        this.command = command;
        this.error = error;
    }

    @Override
    public Robot getRobot() {
        return robot;
    }

    public String getCommand() {
        return command;
    }

    public String getError() {
        return error;
    }
}
