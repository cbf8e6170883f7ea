/*
 * Shows one drawable at a time from an array of drawable resource IDs, with back and forth buttons
 * that step through it and wrap around at either end. initialize inflates the layout and wires
 * both buttons. Each click or setter changes currentSelection and then calls updateValueImageView
 * to show valuesIds[currentSelection]. Clicks also report the new index to the OnSelectedListener.
 * The array must be set, by the array constructor or setValueIds, before any click or
 * setCurrentSelection, since those index into it.
 */
package com.w2.libraries.chrome.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;

import java.util.Arrays;

public class AnimationSelectionView extends LinearLayout {

    private ImageView valueImageView;
    /**
     * Index into valuesIds, kept within 0 to length-1 by the click listeners and setters.
     */
    private int currentSelection = 0;
    private int[] valuesIds;
    private AnimationSelectionView.OnSelectedListener delegate;
    private OnClickListener nextOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Increment then wrap: with 3 values the index goes 2, then 3, which resets to 0.
            if (++currentSelection >= valuesIds.length) {
                currentSelection = 0;
            }
            updateValueImageView();
            // The listener is optional and receives the index, not the drawable ID, after the
            // image has changed.
            if (delegate != null) {
                delegate.onSelected(AnimationSelectionView.this,
                        currentSelection);
            }
        }

    };
    private OnClickListener prevOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Decrement then wrap: with 3 values the index goes 0, then -1, which becomes 2.
            if (--currentSelection < 0) {
                currentSelection = valuesIds.length - 1;
            }
            updateValueImageView();
            if (delegate != null) {
                delegate.onSelected(AnimationSelectionView.this,
                        currentSelection);
            }
        }

    };

    /**
     * Outside edit mode this leaves valuesIds unset until setValueIds is called.
     */
    public AnimationSelectionView(Context context) {
        super(context);
        initialize();
    }

    public AnimationSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AnimationSelectionView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public AnimationSelectionView(Context context, int[] valuesIds,
                                  OnSelectedListener delegate
                                  ) {
        super(context);
        // The array is copied, so later writes to the caller's array do not change the view; it is
        // set before initialize so the first image appears at once.
        this.valuesIds = Arrays.copyOfRange(valuesIds, 0, valuesIds.length);
        this.delegate = delegate;
        this.initialize();
    }

    public int getCurrentSelection() {
        return currentSelection;
    }

    /**
     * Any out-of-range value resets to 0, e.g. 5 with 3 values shows the first image; the listener
     * is not notified here.
     */
    public void setCurrentSelection(int currentSelection) {
        this.currentSelection = currentSelection;
        if (this.currentSelection < 0
                || this.currentSelection >= valuesIds.length) {
            this.currentSelection = 0;
        }
        updateValueImageView();
    }

    public void setValueIds(int[] valuesIds) {
        // currentSelection is kept unless a shorter array leaves it out of range, then it resets to 0.
        this.valuesIds = Arrays.copyOfRange(valuesIds, 0, valuesIds.length);
        if (currentSelection >= this.valuesIds.length) {
            currentSelection = 0;
        }
        updateValueImageView();
    }

    private void initialize() {
        // The layout editor has no data to supply, so it gets a single placeholder drawable to
        // render.
        if (isInEditMode()) {
            valuesIds = new int[]{R.drawable.chrome_customize_personality_anim_1_hi};
        }
        inflate(getContext(), R.layout.view_select_greeding, this);
        findViewById(R.id.selection_button_back).setOnClickListener(prevOnClickListener);
        findViewById(R.id.selection_button_forth).setOnClickListener(nextOnClickListener);
        valueImageView = ((ImageView) findViewById(R.id.selection_value_image_view));
        // Outside edit mode the context and XML constructors leave valuesIds null, so drawing is
        // skipped until setValueIds.
        if (valuesIds != null) {
            updateValueImageView();
        }
    }

    private void updateValueImageView() {
        valueImageView.setImageDrawable(getResources().getDrawable(valuesIds[currentSelection]));
    }

    /**
     * value is the selected index into the array.
     */
    public static interface OnSelectedListener {
        void onSelected(AnimationSelectionView sender, int value);
    }
}
