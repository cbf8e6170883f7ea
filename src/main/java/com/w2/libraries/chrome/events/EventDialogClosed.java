package com.w2.libraries.chrome.events;

/**
 * A robot-management dialog has been dismissed.
 */
public class EventDialogClosed implements WWEvent {
}
