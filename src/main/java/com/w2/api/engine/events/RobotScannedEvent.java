package com.w2.api.engine.events;

import com.w2.api.engine.robots.Robot;

/**
 * Posted when a scan finds a robot.
 */
public class RobotScannedEvent implements RobotEvent {

	/**
	 * The only data carried is the robot the scan found.
	 */
	private final Robot robot;

	public RobotScannedEvent(Robot robot) {
		this.robot = robot;
	}

	@Override
	public Robot getRobot() {
		return robot;
	}
}
