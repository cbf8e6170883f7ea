package com.w2.libraries.chrome.events;

/**
 * The last open chrome dialog has closed.
 */
public class ChromeClosed implements WWEvent {
}
