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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

import standin.FirstStart;
import standin.Robots;
import standin.robot.StandInRobot;

/** A robot behind the bundled firmware or resources is updated from the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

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
    public void aRequiredUpdateCannotWait() {
        View view = updateDialogFor(robot(0, 9, 2));
        assertEquals("Update needed", text(view, R.id.update_status));
        assertEquals("Your robot needs an update.", text(view, R.id.update_message_one));
        assertEquals(View.GONE, view.findViewById(R.id.update_later).getVisibility());
    }

    @Test
    public void anOptionalUpdateCanWait() {
        View view = updateDialogFor(robot(1, 0, 2));
        assertEquals(View.VISIBLE, view.findViewById(R.id.update_later).getVisibility());
    }

    @Test
    public void leavingTheDialogCancelsTheUpdate() {
        StandInRobot device = robot(0, 9, 2);
        View view = updateDialogFor(device);
        view.findViewById(R.id.update_now).performClick();
        Robots.waitFor("the firmware mode", device::isDfu);
        dialog().dismiss();
        Robots.waitFor("the robot let go", () -> !device.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(9, device.firmware[1]);
    }
}
