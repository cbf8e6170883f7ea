/*
 * A full-size panel holding one localized button that runs the click listener given at
 * construction. Its owner attaches it with addToParentView and detaches it with
 * removeFromParentView. The parent passed to the first call is remembered for the second, so the
 * calls must come in that order.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;

public class BackToApplicationFrameLayout extends FrameLayout implements DialogFragmentRecordSound.ViewLoadedFromXml
{
    private ViewGroup parentView;
    private View.OnClickListener onClickListener;
    public BackToApplicationFrameLayout(Context context, View.OnClickListener onClickListener) {
        super(context);
        // The listener is stored before initialize runs, because initialize wires it to the button
        // straight away.
        this.onClickListener = onClickListener;
        initialize();
    }

    private void initialize(){
        inflate(getContext(), R.layout.vr_back_to_application_view, this);
        Button button = (Button) findViewById(R.id.button_back_to_app);
        button.setOnClickListener(onClickListener);
        LocaManager.getInstance().setViewText(getContext(), button, R.string.record_back_to_app);
    }

    private LayoutParams getExpectedLayoutParams(){
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int padding = getResources().getDimensionPixelSize(R.dimen.slot_view_side_gap);
        // 15 dp converted to pixels for the current screen density, used as the top and bottom
        // margin, while the sides use the slot gap dimension.
        int paddingTopAndBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                        getResources().getDisplayMetrics());
        layoutParams.setMargins(padding, paddingTopAndBottom, padding, paddingTopAndBottom);
        return layoutParams;
    }

    @Override
    public void addToParentView(ViewGroup mainContainer) {
        this.parentView = mainContainer;
        this.parentView.addView(this, getExpectedLayoutParams());
    }

    @Override
    public void removeFromParentView() {
        parentView.removeView(this);
        // Clearing the reference releases the parent; attaching again needs a new addToParentView
        // call.
        parentView = null;
    }
}
