package com.w2.libraries.chrome.events;

/**
 * The first-run robot setup is done.
 */
public class FirstTimeUserExperienceComplete implements WWEvent {
}
