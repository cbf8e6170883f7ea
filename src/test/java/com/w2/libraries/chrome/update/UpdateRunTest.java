package com.w2.libraries.chrome.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.RobotManagementHardwareUpdateRobotDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

import standin.FirstStart;
import standin.Robots;
import standin.robot.StandInRobot;

/**
 * "Update now" runs the whole update against the stand-in robot: a JVM of its own, since the app's
 * update manager keeps the earlier tests' state in statics.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateRunTest {

    private ActivityController<BlocklyWebViewActivity> screen;
    private BlocklyWebViewActivity main;
    private StandInRobot device;

    @Before
    public void mainScreen() {
        FirstStart.forgetFilesAndSettings();
        Robots.forgetRobotManager();
    }

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
        device.powerOff();
    }

    /** Connects the robot from the discovery dialog, which then opens the update dialog. */
    private View updateDialogFor(StandInRobot device) {
        screen = Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        main = screen.get();
        FirstStart.afterSplash(main);
        main.openChrome();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = main.getSupportFragmentManager().findFragmentByTag("RobotManagementToggleFragment")
                .getView().findViewById(R.id.robot_view_list);
        Robots.waitFor("the robot in the list", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.robot_icon).performClick();
        Robots.waitFor("the update dialog", () -> dialog() != null && dialog().getView() != null);
        return dialog().getView();
    }

    private RobotManagementHardwareUpdateRobotDialogFragment dialog() {
        return (RobotManagementHardwareUpdateRobotDialogFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RobotManagementHardwareUpdateRobotDialogFragment).findFirst().orElse(null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private StandInRobot robot(int major, int minor, int resources) {
        device = Robots.dash("Old");
        device.firmware = new int[] {major, minor, 0};
        device.resources = resources;
        return device;
    }

    @Test
    public void updateNowBringsTheRobotUpToDate() {
        StandInRobot device = robot(0, 9, 1);
        View view = updateDialogFor(device);
        ProgressBar progress = view.findViewById(R.id.update_progress);
        AtomicInteger highest = new AtomicInteger();
        view.findViewById(R.id.update_now).performClick();
        Robots.waitFor("the update", () -> {
            highest.set(Math.max(highest.get(), progress.getProgress()));
            return "Update complete".equals(text(view, R.id.update_status));
        });
        assertTrue("the progress bar moved", highest.get() > 0);
        assertEquals(1, device.firmware[1]);
        assertEquals(2, device.resources);
        assertTrue(device.files.containsKey("HELLO_1.wav"));
    }
}
