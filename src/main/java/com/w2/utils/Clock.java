package com.w2.utils;

/**
 * The time source of the engine's timers.
 */
public class Clock {

    public static final Clock INSTANCE = new Clock();

    public long nanoTime() {
        return System.nanoTime();
    }
}
