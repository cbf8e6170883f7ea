package com.w2.impl.utils;

import android.util.Log;

import com.w2.logging.LoggingHelper;
import com.w2.utils.Clock;
import com.w2.utils.TimeFormatUtils;

/**
 * Timing utility.
 *
 */
public class Timings
{
    public static final boolean ENABLED = false;

    /** Last time recorded with record(), or start time if record() hasn't been called yet. */
    private long time;

    private Clock clock = new Clock();
    private String tag;
    private int logLevel = Log.INFO;
    private final boolean enabled;

    public Timings(String tag, boolean enabled)
    {
        this.tag = tag;
        // The constructor argument is ignored; every instance takes the class-wide ENABLED
        // constant, so with it false init() and record() return at once.
        this.enabled = ENABLED;
    }


    /**
     * Initialize a Timings. Records the start time.
     */
    public void init(Clock clock, int logLevel)
    {
        this.clock = clock;
        if (!enabled)
        {
            return;
        }
        // Baseline for the first record(); without init() it stays 0 and the first interval is
        // measured from zero.
        this.time = this.clock.nanoTime();
    }

    public void record(String str)
    {
        if (! enabled)
        {
            return;
        }
        // Each call logs the interval since the previous record() or init(), not since the start.
        long startTime = this.time;
        this.time = this.clock.nanoTime();
        str = "After " + TimeFormatUtils.formatDurationNanos(time - startTime)
                + ": " + str;
        LoggingHelper.logLargeString(tag, logLevel, str);
    }
}
