package com.w2.api.engine.events;

import com.w2.api.engine.robots.Robot;

/**
 * An event about one robot, posted on the event buses.
 */
public interface RobotEvent {

	/**
	 * Every event names its robot, so one listener can serve several robots.
	 */
	Robot getRobot();
}
