package com.w2.api.engine.events;

import com.w2.api.engine.robots.Robot;

/**
 * Posted when the robot has sent its serial number.
 */
public class RobotReceivedSerial implements RobotEvent {

	/**
	 * The only data carried; there is no separate serial field.
	 */
	private final Robot robot;

	public RobotReceivedSerial(Robot robot) {
		this.robot = robot;
	}

	@Override
	public Robot getRobot() {
		return robot;
	}
}
