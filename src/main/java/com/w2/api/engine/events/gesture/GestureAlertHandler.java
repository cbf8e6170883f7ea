package com.w2.api.engine.events.gesture;

import com.w2.api.engine.operators.RobotSensorHistory;

/**
 * Decides, on each sensor update, whether a gesture is signalled.
 */
public interface GestureAlertHandler {

	/**
	 * Returns true to signal the gesture; history holds the recent sensor sets, newest first.
	 */
	boolean shouldAlert(GestureEvent gesture, RobotSensorHistory history);
}
