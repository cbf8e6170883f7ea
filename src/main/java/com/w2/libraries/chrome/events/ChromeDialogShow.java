package com.w2.libraries.chrome.events;

import com.w2.api.engine.constants.RobotType;

/**
 * Asks the toggle bar to show a prompt about a robot type for a while.
 */
public class ChromeDialogShow implements WWEvent {

    /**
     * All fields are final, so one instance can be handed to several subscribers unchanged.
     */
    private final String text;
    private final RobotType robotType;
    private final long durationMillis;

    public ChromeDialogShow(String text, RobotType robotType, long durationMillis) {
        this.text = text;
        this.robotType = robotType;
        this.durationMillis = durationMillis;
    }

    public String getText() {
        return text;
    }

    public RobotType getRobotType() {
        return robotType;
    }

    public long getDurationMillis() {
        return durationMillis;
    }
}
