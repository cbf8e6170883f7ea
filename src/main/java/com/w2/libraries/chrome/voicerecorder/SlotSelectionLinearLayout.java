/*
 * Lays out a horizontal set of LabeledImageView slots from a layout and lets the user pick one.
 * initialize walks the inflated tree and gives every LabeledImageView the same click listener. A
 * click reads the slot number from the view's string tag, places a round highlight image over that
 * slot inside the contentview frame, remembers the slot's background image, and reports the choice
 * to the delegate. setEnabled switches whether clicks are acted on and dims the image children,
 * leaving the selected image as it is.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.views.LabeledImageView;

public class SlotSelectionLinearLayout extends LinearLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {
    public interface SlotSelectionDelegate {
        public void onSlotSelected(SlotSelectionLinearLayout view, int slotNumber, LabeledImageView slotView);
    }


    private ViewGroup parentView;

    private ImageView roundImageView;
    private FrameLayout contentView;
    private ImageView selectedImageView;

    private SlotSelectionDelegate delegate;
    /**
     * setEnabled is overridden without calling super, so View's own enabled state is left alone
     * and the click listener checks this flag instead.
     */
    private boolean isEnabled = true;


    private View.OnClickListener onSlotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isEnabled) {
                return;
            }

            // The tag must be a string holding an integer; for example, "2" gives slot 2. A
            // missing or non-numeric tag makes parseInt throw NumberFormatException.
            int slotNumber = Integer.parseInt(((String) v.getTag()));
            // The highlight starts at the slot's current size and is placed at the slot's offset
            // within contentView. It is shifted up and left by the border offsets and enlarged by
            // slot_border_extension. For example, a 100 px slot at relative left 40, with an x
            // offset of 4 and an extension of 8, gets leftMargin 36 and width 108.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(v.getWidth(), v.getHeight());

            int roundImageBorderOffsetY = (int) getResources().getDimension(R.dimen.slot_border_offset_y);
            int roundImageBorderOffsetX = (int) getResources().getDimension(R.dimen.slot_border_offset_x);

            layoutParams.topMargin = getRelativeTop(v, contentView) - roundImageBorderOffsetY;
            layoutParams.leftMargin = getRelativeLeft(v, contentView) - roundImageBorderOffsetX;

            layoutParams.width += (int) getResources().getDimension(R.dimen.slot_border_extension);
            layoutParams.height += (int) getResources().getDimension(R.dimen.slot_border_extension);

            // One shared ImageView serves as the highlight, so it is detached before being
            // re-added at the new slot; adding a view that still has a parent throws
            // IllegalStateException.
            if (roundImageView.getParent() != null) {
                contentView.removeView(roundImageView);
            }
            // Copying the scale type makes the highlight scale like the slot's background. The
            // remembered background is later excluded from dimming by setImageViewAlpha.
            if (v instanceof LabeledImageView) {
                ImageView background = ((LabeledImageView) v).getBackgroundImageView();
                roundImageView.setScaleType(background.getScaleType());
                selectedImageView = background;
            }
            contentView.addView(roundImageView, layoutParams);

            if (delegate != null) {
                // The cast holds because setupOnClickForImageViewsInView only attaches this
                // listener to LabeledImageView instances.
                delegate.onSlotSelected(SlotSelectionLinearLayout.this, slotNumber, (LabeledImageView) v);
            }
        }
    };

    public SlotSelectionLinearLayout(Context context) {
        super(context);
        initialize();
    }

    public SlotSelectionLinearLayout(Context context, SlotSelectionDelegate delegate) {
        super(context);

        this.delegate = delegate;
        initialize();
    }

    /**
     * Get the expected {@link android.view.ViewGroup.LayoutParams} for this view
     */
    private FrameLayout.LayoutParams getExpectedLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                             FrameLayout.LayoutParams.MATCH_PARENT);
        // The view fills the parent, with slot_view_side_gap on the left and right and 5 dp above
        // and below. At a density of 2.0, the 5 dp becomes 10 px.
        int border = getResources().getDimensionPixelSize(R.dimen.slot_view_side_gap);
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        layoutParams.setMargins(border, spacing, border, spacing);

        return layoutParams;
    }

    @Override
    public void addToParentView(ViewGroup parentView) {
        this.parentView = parentView;
        this.parentView.addView(this, getExpectedLayoutParams());
    }

    @Override
    public void removeFromParentView() {
        // Must follow addToParentView, because parentView is only assigned there.
        this.parentView.removeView(this);
        this.parentView.removeView(roundImageView);
        this.parentView = null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;

        // Enabled shows the images at full opacity and disabled at 0.6, except the selected slot's
        // background.
        setImageViewAlpha(SlotSelectionLinearLayout.this, isEnabled ? 1.0f : 0.6f);
    }

    private void initialize() {
        inflate(this.getContext(), R.layout.vr_slot_selection_view, this);

        roundImageView = new ImageView(this.getContext());
        roundImageView.setImageDrawable(getResources().getDrawable(R.drawable.vr_slot_selection_image));

        contentView = (FrameLayout) findViewById(R.id.contentview);


        setupOnClickForImageViewsInView(this, onSlotClickListener);

        this.setOrientation(LinearLayout.HORIZONTAL);
    }

    private void setupOnClickForImageViewsInView(ViewGroup v, View.OnClickListener onClickListener) {
        // Recurses depth-first through nested groups, so slots wrapped in containers are still
        // found. A LabeledImageView is matched before the ViewGroup branch, so any children it has
        // are not visited.
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (child instanceof LabeledImageView) {
                child.setOnClickListener(onClickListener);
            } else if (child instanceof ViewGroup) {
                setupOnClickForImageViewsInView((ViewGroup) child, onClickListener);
            }
        }
    }

    private void setImageViewAlpha(ViewGroup v, float alpha) {
        // Visits only the direct children of v, not nested groups, and skips the remembered
        // selectedImageView.
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (child instanceof ImageView && !child.equals(selectedImageView)) {
                ((ImageView) child).setAlpha(alpha);
            }
        }
    }

    /**
     * Adds up getLeft along the parent chain until the direct parent is the target. For example, a
     * slot at left 10 inside a row at left 40 whose parent is contentView yields 50. The target
     * must be an ancestor of the view.
     */
    private int getRelativeLeft(View view, View parent) {
        if (view.getParent() == parent) {
            return view.getLeft();
        } else {
            return view.getLeft() + getRelativeLeft((View) view.getParent(), parent);
        }
    }

    /**
     * Same walk as getRelativeLeft, summing getTop for the vertical offset used as the highlight's
     * top margin.
     */
    private int getRelativeTop(View view, View parent) {
        if (view.getParent() == parent) {
            return view.getTop();
        } else {
            return view.getTop() + getRelativeTop((View) view.getParent(), parent);
        }
    }
}
