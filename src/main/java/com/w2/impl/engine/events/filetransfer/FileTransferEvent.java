package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;

/**
 * A step of a file transfer to a robot, posted on the robot's internal bus.
 */
public class FileTransferEvent implements RobotEvent {

    /**
     * The base type of the transfer steps; subclasses add failure details or progress.
     */
    private final Robot robot;

    public FileTransferEvent(Robot robot) {
        this.robot = robot;
    }

    @Override
    public Robot getRobot() {
        return robot;
    }
}
