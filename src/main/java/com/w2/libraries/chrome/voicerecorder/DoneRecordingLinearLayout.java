/*
 * Builds a horizontal row of re-record, play and done buttons from a layout resource and relays
 * each button's click to a DoneRecordingViewDelegate, passing this view along. The host places it
 * with addToParentView, which centres it with equal margins on every side, and takes it out again
 * with removeFromParentView. The parent is kept in a field between those two calls.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;

/**
 * The view that signals the end of the recording process. Displays re-record, play and done buttons and forwards
 * their clicks to the delegate.
 */
public class DoneRecordingLinearLayout extends LinearLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {
    /**
     * Callbacks receive the layout itself rather than the clicked button, so one delegate can
     * serve several instances and tell them apart.
     */
    public interface DoneRecordingViewDelegate {
        public void onReRecordButtonClick(DoneRecordingLinearLayout v);

        public void onDoneButtonClick(DoneRecordingLinearLayout v);

        public void onPlayButtonClick(DoneRecordingLinearLayout v);
    }


    private ViewGroup parentView;

    /**
     * Stays null when the one-argument constructor is used, so button clicks are then ignored.
     */
    private DoneRecordingViewDelegate delegate;

    /**
     * The three listeners are field initializers, which Java runs after super(context) and before
     * the rest of the constructor, so they already exist when initialize attaches them to the
     * buttons.
     */
    private View.OnClickListener reRecordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (delegate != null) {
                delegate.onReRecordButtonClick(DoneRecordingLinearLayout.this);
            }
        }
    };
    private View.OnClickListener playOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (delegate != null) {
                delegate.onPlayButtonClick(DoneRecordingLinearLayout.this);
            }
        }
    };
    private View.OnClickListener doneOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (delegate != null) {
                delegate.onDoneButtonClick(DoneRecordingLinearLayout.this);
            }
        }
    };

    public DoneRecordingLinearLayout(Context context) {
        super(context);
        initialize();
    }

    public DoneRecordingLinearLayout(Context context, DoneRecordingViewDelegate delegate) {
        super(context);

        this.delegate = delegate;
        initialize();
    }

    @Override
    public void addToParentView(ViewGroup parentView) {
        this.parentView = parentView;
        // The row wraps its content horizontally and fills the parent vertically. Gravity.CENTER
        // centres it, and the record_sound_progress_margin dimension, rounded to whole pixels, is
        // applied on all four sides.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                             FrameLayout.LayoutParams.MATCH_PARENT);

        layoutParams.gravity = Gravity.CENTER;
        int margin = getResources().getDimensionPixelSize(R.dimen.record_sound_progress_margin);
        layoutParams.setMargins(margin, margin, margin, margin);

        this.parentView.addView(this, layoutParams);
    }

    @Override
    public void removeFromParentView() {
        // Must follow addToParentView, because parentView is only set there; clearing it
        // afterwards drops the reference to the host.
        this.parentView.removeView(this);
        this.parentView = null;
    }

    private void initialize() {
        // Inflating with this as the root attaches the layout's children directly to this
        // LinearLayout, which is why the findViewById calls below search this view. The layout
        // must contain button_rerecord, button_play and button_done.
        inflate(this.getContext(), R.layout.vr_done_recording, this);

        this.setOrientation(LinearLayout.HORIZONTAL);

        findViewById(R.id.button_rerecord).setOnClickListener(reRecordOnClickListener);
        findViewById(R.id.button_play).setOnClickListener(playOnClickListener);
        findViewById(R.id.button_done).setOnClickListener(doneOnClickListener);
    }
}
