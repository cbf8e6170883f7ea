/*
 * An ImageView whose colour filter follows a ColorStateList, read from layout attributes or set
 * later, and reapplied on every drawable-state change such as a press.
 */
package com.w2.libraries.chrome.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.w2.libraries.chrome.R;

/**
 * An ImageView tinted with the colour its tint list gives for its state, so that it darkens while
 * pressed.
 */
public class ImageViewWithPressTintEffect extends ImageView
{
    private ColorStateList tint;

    public ImageViewWithPressTintEffect(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewWithPressTintEffect);
        // Null when the attribute is absent, which leaves the image without a filter.
        tint = a.getColorStateList(R.styleable.ImageViewWithPressTintEffect_tint);
        // The TypedArray must be recycled once it has been read.
        a.recycle();
    }

    public void setColorFilter(ColorStateList tint)
    {
        this.tint = tint;
        applyTint();
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        applyTint();
    }

    private void applyTint()
    {
        if (tint == null) {
            clearColorFilter();
        } else {
            // Falls back to the list's default colour when no state entry matches.
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()));
        }
    }
}
