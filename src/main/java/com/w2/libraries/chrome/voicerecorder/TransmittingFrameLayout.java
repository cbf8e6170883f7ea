/*
 * Shows a transfer progress bar from a layout and moves it towards each new value passed to
 * setNewProgress. addToParentView gives it the record_sound_transferring_width pixel width, the
 * full parent height, centring and 10 dp margins on the left and right. removeFromParentView does
 * nothing if the view was never added or has already been removed.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.w2.api.engine.robots.Robot;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.animations.ProgressBarAnimation;

public class TransmittingFrameLayout extends FrameLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {
    private ViewGroup parentView;

    private ProgressBar transferringProgressBar;
    private Robot targetRobot;

    public TransmittingFrameLayout(Context context) {
        super(context);
        initialize();
    }

    @Override
    public void addToParentView(ViewGroup parentView) {
        this.parentView = parentView;
        LayoutParams layoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.record_sound_transferring_width), FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        // 10 dp converted to pixels and truncated by the int cast; for example, 26.25 px at a
        // density of 2.625 becomes 26.
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        layoutParams.setMargins(spacing, 0, spacing, 0);
        this.parentView.addView(this, layoutParams);
    }

    @Override
    public void removeFromParentView() {
        if (this.parentView != null) {
            this.parentView.removeView(this);
            this.parentView = null;
        }
    }

    /**
     * Each call starts a ProgressBarAnimation from the bar's current progress to the new value,
     * with 30L as its last argument. startAnimation replaces any animation still running on the
     * bar.
     */
    public void setNewProgress(int progress) {
        transferringProgressBar.startAnimation(new ProgressBarAnimation(transferringProgressBar, transferringProgressBar.getProgress(), progress, 30L));
    }

    private void initialize() {
        inflate(this.getContext(), R.layout.vr_transferring_view, this);
        transferringProgressBar = (ProgressBar) findViewById(R.id.progressbar_transferring);
    }
}
