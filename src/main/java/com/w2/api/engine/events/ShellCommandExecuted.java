package com.w2.api.engine.events;

import com.w2.api.engine.robots.Robot;

/**
 * Immutable event recording a shell command sent to a robot and the result string returned for it.
 * It carries the robot it belongs to through the RobotEvent contract.
 */
public class ShellCommandExecuted implements RobotEvent {

    private final Robot robot;
    private final String command;
    private final String result;

    public ShellCommandExecuted(Robot robot, String command, String result) {
        this.robot = robot;
        this.command = command;
        this.result = result;
    }

    @Override
    public Robot getRobot() {
        return robot;
    }

    public String getCommand() {
        return command;
    }

    public String getResult() {
        return result;
    }
}
