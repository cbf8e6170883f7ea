/*
 * Receives events from RobotEventsManager: main button presses, pose watermark and sound flag
 * updates, and finished command sequences.
 */
package com.renvitix.blockly;

import com.w2.api.engine.robots.Robot;

import java.util.Date;

public interface RobotsEventsManagerCallback {
		
	void onMainButtonPressed(Date timestamp);
	
	void onPoseWaterMarkUpdated(Robot robot,int poseWatermark, Date timestamp);
	
	void onSoundPlayingFlagUpdated(Robot robot,boolean flag, Date timestamp);

	void onCommandSequenceExecutionCompleted(Robot robot, Date timestamp);

}
