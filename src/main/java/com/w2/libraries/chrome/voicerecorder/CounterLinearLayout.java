package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;
import com.w2.logging.LoggingHelper;

import java.io.IOException;

/**
 * CounterView shows a 3/2/1 count-down. Each counter image is swapped for its active version for one tick,
 * with a sound, then restored.
 * <p/>
 * When finished, the Delegate gets a callback.
 * The end user is responsible for removing this from the parent view and replacing it with the next view.
 */
public class CounterLinearLayout extends LinearLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {

    /**
     * Delay in milliseconds per tick, so three counter views give about 3 seconds before the
     * delegate is called.
     */
    public static final int ANIMATION_TICK_DOWN_DELAY = 1000;
    // Note: assume that counter views are shown in descending order. (e.g. [3, 2, 1], [10, 9, 8])
    private static final int[] idsCounterViews = {R.id.counter_3, R.id.counter_2, R.id.counter_1};
    /**
     * Must stay index-aligned with idsCounterViews: entry i is the active image for counter view
     * i.
     */
    private static final int[] idsCounterReplaceResourceId = {
            R.drawable.vr_counter_3_active,
            R.drawable.vr_counter_2_active,
            R.drawable.vr_counter_1_active};
    private static final String _COUNTDOWN_SOUND_FILE_NAME = "media/FX_6_D_CountDown_Tone1.mp3";
    private CounterViewDelegate delegate;
    // Animation stuff:
    private Handler animationHandler = new Handler(Looper.getMainLooper());
    // Sound stuff:
    private MediaPlayer mediaPlayer = new MediaPlayer();
    // Parent view
    private ViewGroup parentView;

    /**
     * Use this constructor when instantiating programmatically.<br/>
     * <b>NOTE:</b> You should call {@link #addToParentView(ViewGroup)} on this instance.
     */
    public CounterLinearLayout(Context context) {
        // No delegate is set by this constructor, so the end of the countdown is not reported.
        super(context);
        initialize();
    }

    /**
     * Use this constructor when instantiating programmatically and view will be added to parent view
     * later (e.g. {@link #addToParentView(ViewGroup)}
     */
    public CounterLinearLayout(Context context, CounterViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
        initialize();
    }

    @Override
    public void addToParentView(ViewGroup parentView) {
        this.parentView = parentView;
        // FrameLayout params with centered gravity, so the parent is expected to be a FrameLayout
        // for the centering to apply.
        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parms.gravity = Gravity.CENTER;
        this.parentView.addView(this, parms);
    }

    @Override
    public void removeFromParentView() {
        // Requires a prior addToParentView call; otherwise parentView is null here.
        parentView.removeView(this);
        parentView = null;
    }

    // -----------------------------------------------------------------------
    // region: Private
    // -----------------------------------------------------------------------

    private void initialize() {
        inflate(getContext(), R.layout.vr_counter_view, this);
        initializeMediaPlayer();
    }

    private void initializeMediaPlayer() {
        try {
            // The asset must be stored uncompressed for openFd to succeed; any failure is only
            // logged, and the countdown still runs.
            AssetFileDescriptor afd = getContext().getAssets().openFd(_COUNTDOWN_SOUND_FILE_NAME);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Prepare synchronously so start() can be called on the first tick without waiting.
            mediaPlayer.prepare();
        } catch (IOException exception) {
            LoggingHelper.logException(exception);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            initializeMediaPlayer();
        }
        // The countdown starts on attach, so adding this view to a window is what begins it;
        // re-attaching restarts it from the first view.
        startAnimationForViewNumber(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drop pending ticks before detaching so no callback touches this view or plays sound
        // after it leaves the window.
        stopAnimation();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDetachedFromWindow();
    }

    // endregion

    // -----------------------------------------------------------------------
    // region: Animation and sound
    // -----------------------------------------------------------------------

    private void startAnimationForViewNumber(final int viewNumber) {
        // Make sure we're attached to parent before attempting to start
        if (getParent() == null) {
            // A tick that fires while the view has no parent ends the countdown here, and the
            // delegate is not called.
            stopAnimation();
            return;
        }

        // While there are more counter views
        if (viewNumber < idsCounterViews.length) {
            // Show the active image for this view
            final ImageView viewToAnimate = (ImageView) findViewById(idsCounterViews[viewNumber]);
            // Keep the inactive drawable so the tick callback can restore it; this relies on the
            // layout having set one.
            final Drawable currentDrawable = viewToAnimate.getDrawable();
            viewToAnimate.setImageDrawable(getResources().getDrawable(idsCounterReplaceResourceId[viewNumber]));

            // Start sound
            mediaPlayer.start();

            // Decrement counter after a delay
            animationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Schedule the next tick before restoring this image, so the restore runs even
                    // if the next call stops early because the view was detached.
                    startAnimationForViewNumber(viewNumber + 1);
                    // Put back the drawable captured before the swap, so each counter shows its
                    // active image for exactly one tick.
                    viewToAnimate.setImageDrawable(currentDrawable);
                }
            }, ANIMATION_TICK_DOWN_DELAY);
        }

        // If we finished the last animation
        else {

            // Tell our delegate
            if (delegate != null) {
                // Called once, after the last tick; the delegate is responsible for removing this
                // view.
                delegate.onAnimationFinished(this);
            }
        }
    }

    private void stopAnimation() {
        // Stop timer
        animationHandler.removeCallbacksAndMessages(null);

        // Clear all animations
        for (int i = 0; i < idsCounterViews.length; i++) {
            findViewById(idsCounterViews[i]).clearAnimation();
        }
    }

    // endregion

    // -----------------------------------------------------------------------
    // region: Delegate
    // -----------------------------------------------------------------------

    /**
     * This delegate can be used by implementing classes to be notified when this view has finished animating.
     */
    public interface CounterViewDelegate {
        void onAnimationFinished(CounterLinearLayout view);
    }

    // endregion

}
