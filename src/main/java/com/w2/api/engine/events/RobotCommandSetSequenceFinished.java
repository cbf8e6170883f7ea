package com.w2.api.engine.events;

import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.robots.Robot;

/**
 * Posted when a command set sequence has played to its end.
 */
public class RobotCommandSetSequenceFinished implements RobotEvent {

	private final Robot robot;
	/**
	 * The sequence that ran to its end, so a listener can tell which of several it was.
	 */
	private final CommandSetSequence sequence;

	public RobotCommandSetSequenceFinished(Robot robot, CommandSetSequence sequence) {
		this.robot = robot;
		this.sequence = sequence;
	}

	@Override
	public Robot getRobot() {
		return robot;
	}

	public CommandSetSequence getSequence() {
		return sequence;
	}
}
