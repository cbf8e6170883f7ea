/*
 * Event that pairs a robot with a sensor snapshot from that robot. Both are fixed when the event
 * is constructed and only exposed through getters.
 */
package com.w2.api.engine.events;

import com.w2.api.engine.operators.RobotSensorSet;
import com.w2.api.engine.robots.Robot;

public class RobotSensorSetUpdated implements RobotEvent {

	private final RobotSensorSet sensorSet;
	private final Robot robot;

	public RobotSensorSetUpdated(Robot robot, RobotSensorSet sensorSet) {
		this.sensorSet = sensorSet;
		this.robot = robot;
	}
	
	@Override
	public Robot getRobot() {
		return robot;
	}
	
	public RobotSensorSet getRobotSensorSet() {
		return sensorSet;
	}
	
}
