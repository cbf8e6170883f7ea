package com.w2.libraries.chrome.events;

/**
 * A chrome dialog has opened where none was open.
 */
public class ChromeOpened implements WWEvent {
}
