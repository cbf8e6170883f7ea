/*
 * A TimerTask that calls cssTick on its RobotImpl each time its Timer runs it.
 */
package com.w2.impl.engine.robots;

import java.util.TimerTask;

/**
 * Ticks the robot's command set sequence.
 */
class CSSTimerTask extends TimerTask {

    private final RobotImpl robot;

    CSSTimerTask(RobotImpl robot) {
        this.robot = robot;
    }

    @Override
    public void run() {
        robot.cssTick();
    }
}
