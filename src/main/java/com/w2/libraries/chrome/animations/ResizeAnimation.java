/*
 * Animates a view's layout width and height together between two sizes, writing each frame's size
 * into its layout params.
 */
package com.w2.libraries.chrome.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resizes a view from its start size to its target size; the target comes first.
 */
public class ResizeAnimation extends Animation {

    private final View view;
    private final float toWidth;
    private final float toHeight;
    private final float fromWidth;
    private final float fromHeight;

    /**
     * The target sizes come before the start sizes in the argument order.
     */
    public ResizeAnimation(View view, float toWidth, float toHeight, float fromWidth, float fromHeight) {
        this.view = view;
        this.toWidth = toWidth;
        this.toHeight = toHeight;
        this.fromWidth = fromWidth;
        this.fromHeight = fromHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Width 100 to 300 at time 0.5 gives 200; the cast drops any fraction.
        params.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
        params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        // Changed layout params take effect only after a new layout pass.
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
