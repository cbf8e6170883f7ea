/*
 * Drives the main Blockly screen under Robolectric to check two things: robots in the
 * recent-robots file reconnect when the app starts, and connecting or disconnecting from the robot
 * management dialog updates the saved list. Each test first wipes files, settings and the robot
 * manager, so state from an earlier test cannot leak in. Waits poll a condition through
 * Robots.waitFor, and the connected count comes from connected(). Screen lifecycles are driven by
 * hand through ActivityController, so the order of the pause, stop and destroy calls is part of
 * what is checked.
 */
package com.w2.libraries.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;

import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.w2.api.engine.constants.RobotType;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.sharedRobots.RecentRobots;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;
import com.w2.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import standin.FirstStart;
import standin.Robots;
import standin.robot.RobotProtocol;
import standin.robot.StandInRobot;

/** Robots remembered from earlier sessions, and auto-connect. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {

    /**
     * Counts the robots that Helper reports as connected for the application context; an empty
     * list gives 0.
     */
    private static int connected() {
        return Helper.getAllConnectedRobotsOrEmptyList(RuntimeEnvironment.getApplication()).size();
    }

    @Test
    public void rememberedRobotsConnectWithoutATap() throws Exception {
        FirstStart.forgetFilesAndSettings();
        Robots.forgetRobotManager();
        StandInRobot dash = Robots.dash("Known");
        // The dot is built directly with the DOT protocol, on the same Bluetooth and with a fresh
        // address, and is powered on only after its color is set.
        StandInRobot dot = new StandInRobot(Robots.bluetoothOn(), Robots.newAddress(), "Fresh", RobotProtocol.DOT);
        dot.color = 0;   // never configured
        dot.powerOn();
        RecentRobots recent = new RecentRobots();
        // RecentRobots maps a robot type to a list of address hash codes, not addresses; here
        // there is one entry each for the dash and the dot.
        recent.put(RobotType.DASH, Collections.singletonList(dash.getAddress().hashCode()));
        recent.put(RobotType.DOT, Collections.singletonList(dot.getAddress().hashCode()));
        // The list is written as JSON before the screen is built, so the very first start already
        // finds both robots.
        new FileManager().saveContentToFile(".recentlyConnectedRobotsV2", "", recent.toJson().toString());

        ActivityController<BlocklyWebViewActivity> screen = Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        // The wait ends at exactly one connection, and the next assertion shows that the one
        // connected is not the dot.
        Robots.waitFor("the auto-connect", () -> connected() == 1);
        assertFalse(dot.isConnected());

        // a rotation keeps the app in the foreground, and leaving it after one still counts
        Configuration rotated = new Configuration(screen.get().getResources().getConfiguration());
        // Flips portrait to landscape; any other value, including undefined, becomes portrait, so
        // the new configuration always differs from the old one.
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        // configurationChange recreates the activity, and the dash must stay connected through
        // that.
        screen.configurationChange(rotated);
        assertTrue(dash.isConnected());
        // so does a screen that opens over it, though the one under it pauses before it starts
        screen.pause();
        // The new screen is set up while the old one is only paused, matching Android's order
        // where the old screen stops after the new one starts; the app must not treat this as
        // being left.
        ActivityController<BlocklyWebViewActivity> next = Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        screen.stop().destroy();
        // The count is still one after the old screen is destroyed.
        assertEquals(1, connected());
        // Pausing and stopping the last screen puts the app in the background, and only this ends
        // the connection.
        next.pause().stop();
        Robots.waitFor("the disconnect in the background", () -> !dash.isConnected());
        next.destroy();
    }

    @Test
    public void recentRobotsFollowConnectAndDisconnect() {
        FirstStart.forgetFilesAndSettings();
        Robots.forgetRobotManager();
        StandInRobot device = Robots.dash("Recent");
        ActivityController<BlocklyWebViewActivity> screen = Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        BlocklyWebViewActivity main = screen.get();
        FirstStart.afterSplash(main);

        main.openChrome();
        // Runs pending main-thread work so the dialog fragment is committed before it is looked up
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        RobotManagementViewDialogFragment dialog = (RobotManagementViewDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("RobotManagementToggleFragment");
        ViewGroup list = dialog.getView().findViewById(R.id.robot_view_list);
        Robots.waitFor("the robot in the list", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.robot_icon).performClick();
        Robots.waitFor("the connection", () -> connected() == 1);
        // Once connected, the saved DASH list holds just this robot's address hash code.
        assertEquals(Arrays.asList(device.getAddress().hashCode()), SharedRobotsHelper.getSavedRobots().get(RobotType.DASH));
        // The dialog closes by itself after the connect.
        Robots.waitFor("the dialog closed", () -> main.getSupportFragmentManager().findFragmentByTag("RobotManagementToggleFragment") == null);

        main.openChrome();
        shadowOf(Looper.getMainLooper()).idle();
        RobotManagementViewDialogFragment again = (RobotManagementViewDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("RobotManagementToggleFragment");
        ViewGroup robots = again.getView().findViewById(R.id.robot_view_list);
        Robots.waitFor("the connected robot in the list", () -> robots.getChildCount() > 0);
        robots.getChildAt(0).findViewById(R.id.robot_icon).performClick();
        // The disconnect is awaited only after a second tap on the same icon.
        robots.getChildAt(0).findViewById(R.id.robot_icon).performClick();
        Robots.waitFor("the disconnect", () -> !device.isConnected());
        // After the disconnect the whole saved-robots map is empty, not just the DASH entry.
        assertTrue(SharedRobotsHelper.getSavedRobots().isEmpty());
        screen.pause().stop().destroy();
    }
}
