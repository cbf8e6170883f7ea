/*
 * Shows a horizontal row of record, play and transfer buttons from a layout resource and reports
 * their clicks to a RecordControlViewDelegate. Whether the transfer button is live is fixed at
 * construction, and only the three-argument constructor can set it. When it is true, the button is
 * made fully opaque and padded each time the view is attached to a window. When it is false,
 * clicks on the button are dropped. The host adds and removes the view through addToParentView and
 * removeFromParentView, which record and clear the parent.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;

/**
 * Displays record, play and transfer buttons and forwards their clicks to the delegate. Transfer clicks are only
 * forwarded when the transfer button is enabled.
 */
public class RecordControlLinearLayout extends LinearLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {
    public interface RecordControlViewDelegate {
        public void onRecordButtonClick(RecordControlLinearLayout v);

        public void onTransferClick(RecordControlLinearLayout v);

        public void onPlayButtonClick(RecordControlLinearLayout v);
    }

    private static final int ANIMATION_DURATION_RESIZE = 500;
    private ViewGroup parentView;

    private RecordControlViewDelegate delegate;
    /**
     * Defaults to false, so views built with the one- or two-argument constructor ignore transfer
     * clicks.
     */
    private boolean isTransferButtonEnabled;

    /**
     * This listener reports onRecordButtonClick and is attached to button_rerecord in initialize.
     */
    private View.OnClickListener reRecordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (delegate != null) {
                delegate.onRecordButtonClick(RecordControlLinearLayout.this);
            }
        }
    };
    private View.OnClickListener playOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (delegate != null) {
                delegate.onPlayButtonClick(RecordControlLinearLayout.this);
            }
        }
    };
    private View.OnClickListener transferOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isTransferButtonEnabled) {
                delegate.onTransferClick(RecordControlLinearLayout.this);
            }
        }
    };
    private ImageView transferButton;

    public RecordControlLinearLayout(Context context) {
        super(context);
        initialize();
    }

    public RecordControlLinearLayout(Context context, RecordControlViewDelegate delegate) {
        super(context);

        this.delegate = delegate;
        initialize();
    }

    public RecordControlLinearLayout(Context context, RecordControlViewDelegate delegate, boolean isTransferButtonEnabled) {
        super(context);

        this.delegate = delegate;
        this.isTransferButtonEnabled = isTransferButtonEnabled;
        initialize();
    }

    @Override
    public void addToParentView(ViewGroup parentView) {
        this.parentView = parentView;
        // Same placement as the done-recording row: content width, full parent height, centred,
        // and the record_sound_progress_margin pixel size on every side.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                             FrameLayout.LayoutParams.MATCH_PARENT);

        layoutParams.gravity = Gravity.CENTER;
        int margin = getResources().getDimensionPixelSize(R.dimen.record_sound_progress_margin);
        layoutParams.setMargins(margin, margin, margin, margin);

        this.parentView.addView(this, layoutParams);
    }

    @Override
    public void removeFromParentView() {
        // Must follow addToParentView, since parentView is only assigned there.
        this.parentView.removeView(this);
        this.parentView = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach. With the transfer button enabled, it becomes fully opaque and gets
        // the margin dimension as padding on each side; for example, a 12 px dimension gives 12 px
        // of padding all round. When disabled, nothing here changes the button, so its look comes
        // from the layout.
        if(isTransferButtonEnabled) {
            transferButton.setAlpha(1.0f);
            final int transferOuterExtensionRadius = getResources().getDimensionPixelSize(R.dimen.record_sound_progress_margin);
            transferButton.setPadding(transferOuterExtensionRadius, transferOuterExtensionRadius, transferOuterExtensionRadius, transferOuterExtensionRadius);
        }
    }

    private void initialize() {
        inflate(this.getContext(), R.layout.vr_record_control_view, this);

        this.setOrientation(LinearLayout.HORIZONTAL);

        findViewById(R.id.button_rerecord).setOnClickListener(reRecordOnClickListener);
        findViewById(R.id.button_play).setOnClickListener(playOnClickListener);
        // The view with id button_done is kept as transferButton because onAttachedToWindow
        // restyles it later. The cast requires the layout to declare it as an ImageView or a
        // subclass.
        transferButton = (ImageView) findViewById(R.id.button_done);
        transferButton.setOnClickListener(transferOnClickListener);
    }
}
