/*
 * Animates a ProgressBar's value linearly between two floats; the Animation framework calls
 * applyTransformation with the interpolated time on each frame.
 */
package com.w2.libraries.chrome.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a progress bar from one value to another over the given time.
 */
public class ProgressBarAnimation extends Animation {

    private final ProgressBar progressBar;
    private final float from;
    private final float to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to, long durationMillis) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
        setDuration(durationMillis);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The cast truncates: going from 0 to 100, a time of 0.255 gives 25.5, which is set as 25.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
