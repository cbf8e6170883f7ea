/*
 * Base for the firmware-update tests. A subclass first builds the device with `robot(major, minor,
 * resources)`, then calls `updateDialogFor`. That call starts the main screen, opens the discovery
 * dialog with `openChrome`, taps the first robot listed, and waits until the hardware-update
 * dialog has a view. `screen` and `device` are set only by those two calls, so every test must
 * make both before `closeScreen` runs.
 */
package com.w2.libraries.chrome.update;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.RobotManagementHardwareUpdateRobotDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.FirstStart;
import standin.Robots;
import standin.robot.StandInRobot;

/** The main screen and a stand-in robot behind the bundled firmware, up to the update dialog. */
public abstract class UpdateDialogs {

    protected ActivityController<BlocklyWebViewActivity> screen;
    protected BlocklyWebViewActivity main;
    protected StandInRobot device;

    @Before
    public void mainScreen() {
        FirstStart.forgetFilesAndSettings();
        // Only the statics are cleared here. The screen is built in `updateDialogFor`, after the
        // subclass has set up the device's firmware.
        Robots.forgetRobotManager();
    }

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
        device.powerOff();
    }

    /** Connects the robot from the discovery dialog, which then opens the update dialog. */
    protected View updateDialogFor(StandInRobot device) {
        // The activity is built after `robot()`, whose `Robots.dash` call has already switched
        // Bluetooth on.
        screen = Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        main = screen.get();
        FirstStart.afterSplash(main);
        main.openChrome();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = main.getSupportFragmentManager().findFragmentByTag("RobotManagementToggleFragment")
                .getView().findViewById(R.id.robot_view_list);
        Robots.waitFor("the robot in the list", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.robot_icon).performClick();
        // The update dialog opens on its own after the tapped robot connects. The wait ends only
        // once the fragment exists and its view has been created.
        Robots.waitFor("the update dialog", () -> dialog() != null && dialog().getView() != null);
        return dialog().getView();
    }

    protected RobotManagementHardwareUpdateRobotDialogFragment dialog() {
        // Has no tag, so it is found by type. Returns `null` until it has been added.
        return (RobotManagementHardwareUpdateRobotDialogFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RobotManagementHardwareUpdateRobotDialogFragment).findFirst().orElse(null);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected StandInRobot robot(int major, int minor, int resources) {
        device = Robots.dash("Old");
        // Firmware is stored as {major, minor, 0}, and `resources` as a separate number. The
        // update tests compare both after a run.
        device.firmware = new int[] {major, minor, 0};
        device.resources = resources;
        return device;
    }
}
