/*
 * Static guards that throw IllegalArgumentException, rather than NullPointerException, on a null
 * reference or a false condition.
 */
package com.w2.utils;

/**
 * Argument checks; a failed one throws IllegalArgumentException.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        return checkNotNull(reference, "null reference");
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new IllegalArgumentException(message);
        }
        // Returning the reference lets a check wrap an assignment, as in this.x = checkNotNull(x).
        return reference;
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
