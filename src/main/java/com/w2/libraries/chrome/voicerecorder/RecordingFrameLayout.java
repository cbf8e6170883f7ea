/*
 * Drives one timed recording. Attaching the view to a window starts the IRecorder, animates a
 * round progress bar towards its maximum, and schedules an automatic stop after
 * recordingMaxDuration milliseconds on a main-thread handler. Tapping the stop button or the timer
 * firing both stop the recorder, fill the bar and tell the RecordingViewDelegate that recording
 * finished. Detaching stops the recorder without notifying the delegate. Every stop clears the
 * handler's pending callbacks.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.animations.ProgressBarAnimation;

/**
 * Shows the progress of the current recording and allows the user to stop the recording process.
 */
public class RecordingFrameLayout extends FrameLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {
    public interface IRecorder {
        public boolean isRecording();
        public void startRecording();
        public void stopRecording();
    }

    public interface RecordingViewDelegate {
        public void onRecordingFinished(RecordingFrameLayout v);
    }


    private ViewGroup parentView;

    private IRecorder recorder;
    private RecordingViewDelegate delegate;

    /**
     * Bound to the main looper so the timed stop runs on the UI thread, where the progress bar and
     * the delegate's view work must happen.
     */
    private Handler recordingStopHandler = new Handler(Looper.getMainLooper());

    private ProgressBar recordingProgress;

    /**
     * In milliseconds, and used both as the animation length and as the auto-stop delay. The
     * default of 5000 caps a recording at five seconds unless setRecordingMaxDuration changes it.
     */
    private int recordingMaxDuration = 5000;

    private View.OnClickListener stopRecordingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopRecording(true);
        }
    };

    public RecordingFrameLayout(Context context) {
        super(context);
        initialize();
    }

    public RecordingFrameLayout(Context context, IRecorder recorder, RecordingViewDelegate delegate) {
        super(context);

        this.delegate = delegate;
        this.recorder = recorder;

        initialize();
    }

    /**
     * The value is only read in startRecording, so it must be set before the view is attached to
     * apply to that recording.
     */
    public void setRecordingMaxDuration(int recordingMaxDuration) {
        this.recordingMaxDuration = recordingMaxDuration;
    }

    @Override
    public void addToParentView(ViewGroup parentView) {
        this.parentView = parentView;
        this.parentView.addView(this, getExpectedLayoutParams());
    }

    @Override
    public void removeFromParentView() {
        this.parentView.removeView(this);
        this.parentView = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recording begins as soon as the view is on screen, so adding it through addToParentView
        // is what starts the recorder and the timer.
        startRecording();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping happens before super so that removing the view mid-recording halts the recorder
        // and cancels the timer. Passing false keeps the delegate from hearing that recording
        // finished.
        stopRecording(false);
        super.onDetachedFromWindow();
    }

    /**
     * Get the expected {@link android.view.ViewGroup.LayoutParams} for this view
     */
    private FrameLayout.LayoutParams getExpectedLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                             FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        int margin = getResources().getDimensionPixelSize(R.dimen.record_sound_progress_margin);
        layoutParams.setMargins(margin, margin, margin, margin);
        return layoutParams;
    }

    /**
     * Initialize the view by inflating the layout from XML and setting up some properties and event listeners. This
     * will be called in the constructor after the recorder and delegate are bound
     */
    private void initialize() {
        inflate(this.getContext(), R.layout.vr_recording_view, this);

        recordingProgress = (ProgressBar) findViewById(R.id.rounded_progress);
        findViewById(R.id.button_stop_recording).setOnClickListener(stopRecordingOnClickListener);
    }

    private void startRecording() {
        recorder.startRecording();

        // The animation is built with 0 and the bar's maximum as bounds and recordingMaxDuration
        // as its length, the same delay given to the auto-stop below. With the default 5000, the
        // bar reaches its end as the timer fires.
        recordingProgress.startAnimation(new ProgressBarAnimation(recordingProgress, 0f, recordingProgress.getMax(), recordingMaxDuration));

        recordingStopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRecording(true);
            }
        }, recordingMaxDuration);
    }

    private void stopRecording(boolean thenNotifyDelegate) {
        recorder.stopRecording();
        // Clearing the animation and then setting progress to max leaves the bar full, whether the
        // stop came early from the button or from the timer.
        recordingProgress.clearAnimation();
        recordingProgress.setProgress(recordingProgress.getMax());
        // A null token removes every pending callback on this handler. A stop from the button or
        // from detaching therefore cancels the scheduled auto-stop, preventing a second stop and a
        // second delegate call.
        recordingStopHandler.removeCallbacksAndMessages(null);
        if (thenNotifyDelegate) {
            delegate.onRecordingFinished(this);
        }
    }
}
