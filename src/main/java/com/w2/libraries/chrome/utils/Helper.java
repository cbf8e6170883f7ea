/*
 * Static helpers for UI and device queries: drawing a robot avatar over a colored circle, applying
 * asset fonts to text widgets, fetching connected robots without throwing, and checking screen
 * size, installed packages and a system feature flag. The avatar helpers chain together, and the
 * string-based variant converts a color name to its enum before delegating. Failures are handled
 * locally by logging and falling back to a default image, color or empty list.
 */
package com.w2.libraries.chrome.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.constants.RobotPersonalityColorIndex;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.logging.LoggingHelper;

import java.util.ArrayList;
import java.util.List;

public class Helper {
    private static String LOG_TAG = "Helper";

    /**
     * Sets the avatar as the image and a colored circle as the background of the same ImageView;
     * triggerAnimation is not read here.
     */
    public static void setRobotImageAndColor(RobotTypeInternal robotType,
                                             RobotPersonalityColorIndex colorIndex, ImageView imageView, boolean triggerAnimation) {
        int local_resource_id;
        // The normal and DFU variants of each robot share one avatar, and any other type is logged
        // and shown with the DASH avatar.
        switch (robotType) {
            case DASH:
            case DASH_DFU:
                local_resource_id = R.drawable.chrome_avatar_dash;
                imageView.setImageResource(local_resource_id);
                break;
            case DOT:
            case DOT_DFU:
                local_resource_id = R.drawable.chrome_avatar_dot;
                imageView.setImageResource(local_resource_id);
                break;
            default:
                LoggingHelper.e(LOG_TAG, "Cannot find the icon for robot type: " + robotType);
                imageView.setImageResource(R.drawable.chrome_avatar_dash);

                break;
        }

        // local_resource_id is reused here for the background circle; NONE maps to green, and so
        // does any unlisted value, which is also logged as a warning.
        switch (colorIndex) {
            case GREEN:
            case NONE:
                local_resource_id = R.drawable.circle_green;
                break;
            case YELLOW:
                local_resource_id = R.drawable.circle_yellow;
                break;
            case RED:
                local_resource_id = R.drawable.circle_red;
                break;
            case PURPLE:
                local_resource_id = R.drawable.circle_purple;
                break;
            case BLUE:
                local_resource_id = R.drawable.circle_blue;
                break;
            case ORANGE:
                local_resource_id = R.drawable.circle_orange;
                break;
            default:
                local_resource_id = R.drawable.circle_green;
                LoggingHelper.w(LOG_TAG, "Not a valid RobotPersonalityColorIndex! Setting the colorIndex to green.");
                break;

        }
        imageView.setBackground(imageView.getContext().getResources().getDrawable(local_resource_id));
    }

    public static void setPeronalityColorToRobotImage(String color, RobotTypeInternal robotTypeInternal, ImageView imageView, Boolean triggerAnimation) {
        // valueOf needs the exact enum constant name, such as "RED"; any other string, including
        // one in different case, throws IllegalArgumentException, and null throws
        // NullPointerException.
        RobotPersonalityColorIndex colorIndex = RobotPersonalityColorIndex.valueOf(color);
        setRobotImageAndColor(robotTypeInternal, colorIndex, imageView, triggerAnimation);
    }

    public static void setTypeFace(String fontPath, TextView textView, Activity activity) {
        Typeface font = Typeface.createFromAsset(activity.getAssets(), fontPath);
        textView.setTypeface(font);
    }

    public static void setTypeFace(String fontPath, TextView textView, AssetManager assetManager){
        Typeface font = Typeface.createFromAsset(assetManager, fontPath);
        textView.setTypeface(font);
    }

    public static void setTypeFace(String fontPath, Button button, Activity activity) {
        Typeface font = Typeface.createFromAsset(activity.getAssets(), fontPath);
        button.setTypeface(font);
    }

    public static void setTypeFace(String fontPath, EditText editText, Activity activity) {
        Typeface font = Typeface.createFromAsset(activity.getAssets(), fontPath);
        editText.setTypeface(font);
    }

    public static List<Robot> getAllConnectedRobotsOrEmptyList(Context applicationContext) {
        // Starts as an empty list so that either caught failure returns an empty list rather than
        // null.
        List<Robot> result = new ArrayList<>(0);
        try {
            result = RobotManagerFactory.getRobotManager(applicationContext).getAllConnectedRobots();
        } catch (APIException re) {
            WWSignal.onError("APIException", re.getDescription(), re);
            LoggingHelper.logException(re);
        } catch (RuntimeException ignored) {
        }
        return result;
    }


    public static boolean IsTablet(Context ctx)
    {
        // Masks out the size bits of screenLayout and compares them with the LARGE constant, so
        // large and xlarge screens count as tablets while small and normal ones do not.
        return (ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // Called only for its exception: the lookup succeeds when the package is installed and
            // throws NameNotFoundException when it is not.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean IsChromebook(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // The result depends only on whether the package manager reports this system feature name.
        boolean isChromebook = packageManager.hasSystemFeature("org.chromium.arc.device_management");

        return isChromebook;
    }
}
