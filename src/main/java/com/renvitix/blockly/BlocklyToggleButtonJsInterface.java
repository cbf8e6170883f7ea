/*
 * Lets page JavaScript ask for the on-screen frame of a toggle button, answering asynchronously
 * through a named callback. getFrameWithCallback schedules a delayed task on JsHandler. That task
 * looks up a layout by view ID in a weakly held activity and takes the layout's first child as the
 * button. It then reports both positions and sizes, plus the screen width, as a JSON string to
 * callbackId. Any failure along this path becomes "{}".
 */
package com.renvitix.blockly;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.renvitix.blockly.utils.JsHandler;
import com.w2.logging.LoggingHelper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

// Js interface functionality connected to the toggle button
public class BlocklyToggleButtonJsInterface {
    private JsHandler jsHandler;
    /**
     * Weak so this interface does not keep the activity alive; once it is collected, findViewGroup
     * returns null and the callback gets "{}".
     */
    private WeakReference<FragmentActivity> activityRef;
    /**
     * Zero is treated as "no layout" by findViewGroup.
     */
    @IdRes
    private int layoutId;

    public BlocklyToggleButtonJsInterface(FragmentActivity activity, WebView webView) {
        this(activity, webView, R.id.chrome_toggle_button);
    }

    public BlocklyToggleButtonJsInterface(FragmentActivity activity,
                                          WebView webView,
                                          @IdRes int layoutIdForGettingFrame) {
        jsHandler = new JsHandler(webView);
        activityRef = new WeakReference<>(activity);
        layoutId = layoutIdForGettingFrame;
    }

    /**
     * Returns at once; the result reaches JavaScript only later, through the callback ID passed
     * back unchanged to callJsFunction.
     */
    @JavascriptInterface
    public void getFrameWithCallback(final String callbackId) {
        // the frame is reported after a short delay
        jsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getFrame runs when the task fires, so the views are measured after the delay,
                // not when JavaScript called.
                jsHandler.callJsFunction(callbackId, getFrame());
            }
        }, 200);
    }

    /**
     * Null when the activity is gone or finishing, when layoutId is 0, or when no view has that
     * ID.
     */
    @Nullable
    private ViewGroup findViewGroup() {
        FragmentActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || layoutId == 0) {
            return null;
        }
        return (ViewGroup) activity.findViewById(layoutId);
    }

    @UiThread
    private String getFrame() {
        // A failed ViewGroup cast in findViewGroup and the IllegalStateExceptions below are all
        // caught here.
        try {
            return calculateToggleButtonFrames(findViewGroup()).toString();
        } catch (Exception e) {
            LoggingHelper.logException(e);
        }

        // Empty object so the callback always receives parseable JSON.
        return "{}";
    }

    @UiThread
    private JSONObject calculateToggleButtonFrames(ViewGroup layout) throws JSONException {
        if (layout == null || layout.getChildCount() == 0) {
            throw new IllegalStateException("Layout is not init or doesn't have children");
        }

        final View button = layout.getChildAt(0);
        if (button == null) {
            throw new IllegalStateException("Layout is not init or doesn't have children");
        }

        // A spec of 0 means UNSPECIFIED, so width and height come from the preferred size, not the
        // laid-out size; the button instead reports getWidth/getHeight.
        layout.measure(0, 0);
        final int[] layoutXy = new int[2];
        // Fills [x, y] in absolute screen pixels.
        layout.getLocationOnScreen(layoutXy);

        button.measure(0, 0);
        final int[] buttoTnXy = new int[2];
        button.getLocationOnScreen(buttoTnXy);

        // screen size
        WindowManager windowManager = (WindowManager) layout.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        // Only the width of the display is sent.
        display.getSize(size);

        // For a layout at (0, 1700) measuring 1080×220 and its button at (40, 1720), this yields
        // {"x":0,"y":1700,"width":1080,"height":220,"buttonX":40,"buttonY":1720,...}.
        return new JSONObject()
                .put("x", layoutXy[0])
                .put("y", layoutXy[1])
                .put("width", layout.getMeasuredWidth())
                .put("height", layout.getMeasuredHeight())
                .put("buttonX", buttoTnXy[0])
                .put("buttonY", buttoTnXy[1])
                .put("buttonWidth", button.getWidth())
                .put("buttonHeight", button.getHeight())
                .put("screenWidth", size.x);
    }
}
