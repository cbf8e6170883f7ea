/*
 * Shows a robot's battery state by picking one drawable: a charging icon when the robot reports
 * USB charging, otherwise one of four level icons chosen from its BatteryLevel. Each call to
 * customizeForRobot first makes the view visible, so a view hidden by an earlier unhandled level
 * appears again.
 */
package com.w2.libraries.chrome.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.w2.api.engine.constants.BatteryChargeMode;
import com.w2.api.engine.constants.BatteryLevel;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.logging.LoggingHelper;

/**
 * A reusable ImageView for representing robots' battery status.
 */
public class BatteryImageView extends ImageView {
    public BatteryImageView(Context context) {
        super(context);
    }

    public BatteryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatteryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void customizeForRobot(RobotImpl robot) {
        setVisibility(VISIBLE);
        // Charging is checked first, so the level is ignored while on USB.
        if (robot.getBatteryChargeMode() == BatteryChargeMode.BATTERY_CHARGE_MODE_USB) {
            setImageResource(R.drawable.battery_charging);
            return;
        }

        BatteryLevel batteryLevel = robot.getBatteryLevel();
        switch (batteryLevel) {
            // An unknown level shares the empty icon with critical and low.
            case BATTERY_LEVEL_UNKNOWN:
            case BATTERY_LEVEL_CRITICAL:
            case BATTERY_LEVEL_LOW:
                setImageResource(R.drawable.battery0);
                break;
            case BATTERY_LEVEL_WARNING:
                setImageResource(R.drawable.battery1);
                break;
            case BATTERY_LEVEL_NORMAL:
                setImageResource(R.drawable.battery2);
                break;
            case BATTERY_LEVEL_HIGH:
                setImageResource(R.drawable.battery3);
                break;
            // Any other level hides the icon and logs, rather than showing a wrong image.
            default:
                this.setVisibility(INVISIBLE);
                LoggingHelper.e("BatteryImageView", "Unhandled battery level.");
        }
    }
}
