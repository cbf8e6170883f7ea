/*
 * Exercises the robot screens of `BlocklyWebViewActivity` against a `StandInRobot`. Each test
 * opens them the way the app does: through the page's JavaScript bridge (`openRobotSettings`,
 * `executeProgram`) or by tapping the toggle bar. After each click the main looper is idled so
 * fragment transactions run. Results are checked on the fragments, the alert dialogs, the page's
 * last loaded URL, or the values the device has recorded. `mainScreen` clears the static file,
 * settings and robot-manager instances, creates the device and starts the activity, and
 * `closeScreen` tears both down.
 */
package com.w2.libraries.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.renvitix.blockly.BlocklyWebViewInterface;
import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.dialogfragments.DialogFragmentChooseRobot;
import com.w2.libraries.chrome.dialogfragments.RobotManagementActionConfirmedDialogFragment;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import standin.FirstStart;
import standin.Robots;
import standin.robot.StandInRobot;

/** The robot screens, opened from the main screen, against a stand-in robot. */
@RunWith(RobolectricTestRunner.class)
public class RobotScreensTest {

    private ActivityController<BlocklyWebViewActivity> screen;
    private BlocklyWebViewActivity main;
    private ShadowWebView page;
    private StandInRobot device;

    @Before
    public void mainScreen() {
        FirstStart.forgetFilesAndSettings();
        Robots.forgetRobotManager();
        // The device is created before the activity. `Robots.dash` switches Bluetooth on, so the
        // screen starts with the adapter enabled.
        device = Robots.dash("Scout");
        screen = Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        main = screen.get();
        // Initializes the configuration and marks the first run done. Only
        // `firstRunEndsInTheConfirmation` sets it back to true.
        FirstStart.afterSplash(main);
        // The shadow of the page gives access to the registered JavaScript interface and to the
        // last URL loaded.
        page = shadowOf((WebView) main.findViewById(com.renvitix.blockly.R.id.blockly_web_view));
    }

    @After
    public void closeScreen() {
        // Runs the activity's teardown, then switches the device off so it is not found by later
        // tests.
        screen.pause().stop().destroy();
        device.powerOff();
    }

    /**
     * Returns `null` once the discovery dialog has closed; `discoveryConnectsATappedRobot` relies
     * on this.
     */
    private RobotManagementViewDialogFragment discovery() {
        return (RobotManagementViewDialogFragment) main.getSupportFragmentManager().findFragmentByTag("RobotManagementToggleFragment");
    }

    private ViewGroup toggleBar() {
        // Its first child opens the discovery dialog. After a connection, the test expects exactly
        // one child.
        return main.findViewById(R.id.chrome_toggle_button);
    }

    private BlocklyWebViewInterface bridge() {
        // The object the page reaches as `JS_BLOCKLY`. Tests call its methods as the page's
        // JavaScript would.
        return (BlocklyWebViewInterface) page.getJavascriptInterface(BlocklyWebViewActivity.JS_BLOCKLY);
    }

    @Test
    public void configureReachesTheRobot() throws Exception {
        // Connects before opening the settings, so the configure dialog has a connected robot to
        // read from and write to.
        Robots.connect(device);
        bridge().openRobotSettings("DASH");
        // Runs the pending fragment transaction; without it, `findFragmentByTag` would not yet
        // find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = main.getSupportFragmentManager().findFragmentByTag("RobotManagementConfigureRobotDialogFragment").getView();
        Robots.waitFor("the volume asked", () -> device.shellLines.contains("CFG GET VOL"));

        EditText name = dialog.findViewById(R.id.configure_name);
        // With an empty name, the next arrow must leave the dialog open.
        name.setText("");
        dialog.findViewById(R.id.configure_next_arrow).performClick();
        assertNotNull("an empty name keeps the dialog open",
                main.getSupportFragmentManager().findFragmentByTag("RobotManagementConfigureRobotDialogFragment"));

        name.setText("Rover");
        ViewGroup colors = dialog.findViewById(R.id.personality_colors_parentframe);
        // The colour view tagged `GREEN` is expected to reach the device as colour 2.
        colors.findViewWithTag("GREEN").performClick();
        dialog.findViewById(R.id.btn_vol_up).performClick();
        // Closing applies the changes. The waits below expect the name, colour and volume on the
        // device, and the dialog gone.
        dialog.findViewById(R.id.configure_fragment_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Robots.waitFor("the name", () -> "Rover".equals(device.name));
        Robots.waitFor("the colour", () -> device.color == 2);
        Robots.waitFor("the volume", () -> device.volume == 100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("RobotManagementConfigureRobotDialogFragment"));
    }

    @Test
    public void chooseRobotReportsTheChoice() throws Exception {
        RobotImpl robot = Robots.connect(device);
        List<Object> answers = new ArrayList<>();
        // Records each selection as the chosen robot and each cancellation as `"cancelled"`, in
        // order.
        DialogFragmentChooseRobot.OnRobotSelectedDialogInterface listener = new DialogFragmentChooseRobot.OnRobotSelectedDialogInterface() {
            public void onSelected(RobotImpl chosen) {
                answers.add(chosen);
            }

            public void onCancelled() {
                answers.add("cancelled");
            }
        };
        DialogFragmentChooseRobot.showFromActivity(main, listener);
        shadowOf(Looper.getMainLooper()).idle();
        ListView robots = main.getSupportFragmentManager().findFragmentByTag(DialogFragmentChooseRobot.DIALOG_TAG)
                .getView().findViewById(R.id.robots_list_view);
        // Only the robot connected above must be listed.
        assertEquals(1, robots.getAdapter().getCount());
        // Clicks position 0 using the adapter's own row view, so the listener gets the same
        // `RobotImpl` instance `connect` returned.
        robots.performItemClick(robots.getAdapter().getView(0, null, robots), 0, 0);
        assertEquals(robot, answers.get(0));

        DialogFragmentChooseRobot.showFromActivity(main, listener);
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentByTag(DialogFragmentChooseRobot.DIALOG_TAG)
                .getView().findViewById(R.id.close_button_image).performClick();
        assertEquals("cancelled", answers.get(answers.size() - 1));
    }

    @Test
    public void lowBatteryShowsTheAlert() throws Exception {
        Robots.connect(device);
        // Starts a program for `["DASH"]` first. The battery level is dropped to 1 afterwards,
        // while the program is running.
        bridge().executeProgram("[\"DASH\"]");
        device.sensors.batteryLevel = 1;
        Robots.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Scout has a low battery",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private ViewGroup openDiscoveryList() {
        // Opens the discovery dialog from the toggle bar and returns its list of found robots.
        toggleBar().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return discovery().getView().findViewById(R.id.robot_view_list);
    }

    @Test
    public void firstRunEndsInTheConfirmation() throws Exception {
        Robots.connect(device);
        // Marks this as a first run, so the next arrow must lead to the confirmation dialog
        // instead of simply closing.
        WWConfiguration.getInstance().setFirstUserExperience(true, main);
        bridge().openRobotSettings("DASH");
        shadowOf(Looper.getMainLooper()).idle();

        View configure = main.getSupportFragmentManager().findFragmentByTag("RobotManagementConfigureRobotDialogFragment").getView();
        ((EditText) configure.findViewById(R.id.configure_name)).setText("First");
        ((ViewGroup) configure.findViewById(R.id.personality_colors_parentframe)).findViewWithTag("BLUE").performClick();
        configure.findViewById(R.id.configure_next_arrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation dialog is found by its type among the fragments, not by a tag.
        RobotManagementActionConfirmedDialogFragment confirmed = (RobotManagementActionConfirmedDialogFragment)
                main.getSupportFragmentManager().getFragments().stream()
                        .filter(f -> f instanceof RobotManagementActionConfirmedDialogFragment).findFirst().get();
        // The confirmation shows the name typed above, and the device must receive the same name.
        assertEquals("First", ((TextView) confirmed.getView().findViewById(R.id.configure_robot_name)).getText().toString());
        Robots.waitFor("the name", () -> "First".equals(device.name));

        // Closing the confirmation must remove it from the fragment manager.
        confirmed.getView().findViewById(R.id.configure_done_fragment_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof RobotManagementActionConfirmedDialogFragment));
    }

    @Test
    public void bluetoothOffShowsItsDialog() {
        // Clears the manager again and turns the adapter off after the screen has started. The tap
        // below then has to get a manager while Bluetooth is off.
        Robots.forgetRobotManager();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        toggleBar().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth is off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void noRobotShowsTheEmptyState() {
        // Switches the device off before discovery opens, so no robot can be found.
        device.powerOff();
        openDiscoveryList();
        View view = discovery().getView();
        // Waits until the empty view is visible and the no-robots image is actually shown.
        Robots.waitFor("the empty state", () -> view.findViewById(R.id.robot_view_empty).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.norobots_image).isShown());
        assertEquals("No robots found", ((TextView) view.findViewById(R.id.rm_message)).getText().toString());
    }

    @Test
    public void aConnectionThatNeverCompletesFails() {
        // The device will not answer a connection request, so tapping it must end in the
        // `Bluetooth error` alert.
        device.answersConnection = false;
        ViewGroup list = openDiscoveryList();
        Robots.waitFor("the robot in the list", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.robot_icon).performClick();
        Robots.waitFor("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Bluetooth error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After the failure, the discovery dialog must still be open.
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("RobotManagementToggleFragment") == null);
    }

    @Test
    public void discoveryConnectsATappedRobot() {
        toggleBar().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RobotManagementViewDialogFragment dialog = discovery();
        ViewGroup list = dialog.getView().findViewById(R.id.robot_view_list);
        Robots.waitFor("the robot in the list", () -> list.getChildCount() > 0);

        list.getChildAt(0).findViewById(R.id.robot_icon).performClick();
        // Success means the device reports a connection and the discovery dialog has closed.
        Robots.waitFor("the connection", () -> device.isConnected() && discovery() == null);
        // The page is told through a `javascript:robotConnected` call naming the robot type.
        Robots.waitFor("the page told", () -> "javascript:robotConnected([\"DASH\"])".equals(page.getLastLoadedUrl()));
        assertEquals(1, toggleBar().getChildCount());
    }
}
