package com.w2.libraries.chrome.events;

/**
 * An event of the robot-management screens, posted on WWEventBus.
 */
public interface WWEvent {
}
