/*
 * Drives the Blockly screen's JavaScript bridge object directly, as the web page would, and checks
 * what reaches the robot and what the page is told back. Each test builds a fresh
 * BlocklyWebViewActivity and takes the bridge registered under JS_BLOCKLY from the Robolectric
 * WebView shadow. The page's replies are read from the last javascript: URL the WebView loaded.
 * Effects on the robot are read from the device's recorded commands, a stream of JSON objects
 * keyed by command id. Setup clears the robot manager before building the screen, and teardown
 * closes the screen and powers the device off.
 */
package com.renvitix.blockly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.dialogfragments.RobotManagementConfigureRobotDialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Locale;

import standin.Robots;
import standin.robot.StandInRobot;

/** The page's bridge jobs, called on the main screen the way the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private ActivityController<BlocklyWebViewActivity> screen;
    private BlocklyWebViewActivity main;
    private WebView web;
    private ShadowWebView page;
    private BlocklyWebViewInterface bridge;
    private StandInRobot device;

    @Before
    public void mainScreen() {
        // Cleared before the activity is built, so the screen's startup sees the reset robot
        // manager rather than one left over from an earlier test.
        Robots.forgetRobotManager();
        device = Robots.dash("Bridget");
        screen = Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        main = screen.get();
        web = main.findViewById(R.id.blockly_web_view);
        page = shadowOf(web);
        // The bridge is looked up by the same interface name the activity registered with the
        // WebView, then cast to the concrete bridge type so the tests can call its methods.
        bridge = (BlocklyWebViewInterface) page.getJavascriptInterface(BlocklyWebViewActivity.JS_BLOCKLY);
    }

    /** The app keeps its open dialogs in statics: the screen is closed as the user would. */
    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
        device.powerOff();
    }

    /**
     * Returns only after the page has been told about the robot, which the bridge signals by
     * loading javascript:robotConnected with a JSON array of robot types, here just DASH.
     */
    private RobotImpl connectRobot() throws Exception {
        RobotImpl robot = Robots.connect(device);
        Robots.waitFor("robotConnected", () -> "javascript:robotConnected([\"DASH\"])".equals(page.getLastLoadedUrl()));
        return robot;
    }

    /**
     * After a step the page expects a continueSteps() call. Loading about:blank afterwards clears
     * the last URL, so the next wait cannot be met by this same stale URL.
     */
    private void waitForContinue() {
        Robots.waitFor("continueSteps", () -> "javascript:continueSteps()".equals(page.getLastLoadedUrl()));
        web.loadUrl("about:blank");
    }

    /**
     * Matches when any recorded command has an object under key whose field equals value exactly.
     * optDouble yields NaN for a missing field, and NaN never equals, so an absent field counts as
     * no match.
     */
    private boolean robotGot(String key, String field, double value) {
        return device.commands.stream().anyMatch(c -> c.optJSONObject(key) != null
                && c.optJSONObject(key).optDouble(field) == value);
    }

    @Test
    public void aProgramNeedsItsRobot() throws Exception {
        // With no robot connected, a program that needs DASH is refused. The prompt is visible
        // right after idling and invisible again after 3 seconds of looper time.
        assertFalse(bridge.executeProgram("[\"DASH\"]"));
        shadowOf(Looper.getMainLooper()).idle();
        View prompt = main.findViewById(com.w2.libraries.chrome.R.id.chrome_dialog);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.INVISIBLE, prompt.getVisibility());

        // An empty robot list is refused too, and the robot management fragment is then expected
        // on the fragment manager.
        assertFalse(bridge.executeProgram("[]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("RobotManagementToggleFragment"));
    }

    @Test
    public void programStepsReachTheRobot() throws Exception {
        connectRobot();
        assertTrue(bridge.executeProgram("[\"DASH\"]"));

        // Each parseCommandData call hands over one sequence of frames, each with a duration in
        // seconds and a commands map keyed by id. The page waits for continueSteps() before
        // sending the next sequence.
        bridge.parseCommandData("{\"data\":[{\"duration\":0.2,\"commands\":{\"211\":{\"left_cm_s\":15,\"right_cm_s\":15}}}]}");
        waitForContinue();
        Robots.waitFor("the wheels", () -> robotGot("211", "left_cm_s", 15));

        bridge.parseCommandData("{\"data\":[{\"duration\":0.1,\"commands\":{\"205\":{\"x\":10,\"y\":0,\"degree\":0,\"time\":0.3,\"mode\":0,\"dir\":0,\"wrap_theta\":false}}}]}");
        waitForContinue();
        Robots.waitFor("the pose", () -> robotGot("205", "x", 10));

        bridge.parseCommandData("{\"data\":[{\"duration\":0.1,\"commands\":{\"300\":{\"file\":\"SYSTHAPPYLAUGH\",\"volume\":1}}}]}");
        waitForContinue();
        Robots.waitFor("the sound", () -> device.commands.stream().anyMatch(c -> c.has("300")));

        // This call holds two frames, and waiting for the value 2 checks that the second frame is
        // delivered as well, not only the first.
        bridge.parseCommandData("{\"data\":[{\"duration\":0.1,\"commands\":{\"211\":{\"left_cm_s\":1,\"right_cm_s\":1}}},"
                + "{\"duration\":0.1,\"commands\":{\"211\":{\"left_cm_s\":2,\"right_cm_s\":2}}}]}");
        waitForContinue();
        Robots.waitFor("the last frame", () -> robotGot("211", "left_cm_s", 2));

        // A wait-block frame of 0.5 s sends no command. After only 0.4 s of looper time,
        // continueSteps must not have been called yet, so the reply waits out the frame's
        // duration.
        bridge.parseCommandData("{\"data\":[{\"duration\":0.5,\"isWaitBlock\":true}]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse("javascript:continueSteps()".equals(page.getLastLoadedUrl()));
        waitForContinue();

        // Stopping the program is expected to reach the robot as pwr 4 under key 1.
        bridge.stopProgram();
        Robots.waitFor("the reset", () -> robotGot("1", "pwr", 4));
    }

    @Test
    public void robotStateWhileRunning() throws Exception {
        connectRobot();
        // The sensor values are set before the program starts, so a state snapshot taken while it
        // runs can report them.
        device.sensors.buttonMain = true;
        device.sensors.headPan = 12;
        bridge.executeProgram("[\"DASH\"]");
        // The state is a Dash: section followed by a ^Dot: section, with key,value entries inside.
        // Waiting for main_button_pressed makes sure the Dash section has been filled.
        Robots.waitFor("the robot state", () -> bridge.getRobotStateForJS().contains("main_button_pressed,"));
        String state = bridge.getRobotStateForJS();
        assertTrue(state, state.startsWith("Dash:") && state.contains("head_pan_angle,12") && state.contains("^Dot:"));

        // Under a German default locale, a number formatted with the default locale would use a
        // comma and clash with the key,value format. The regex requires current_time with a dot
        // decimal. The finally block restores US so later tests format as before.
        Locale.setDefault(Locale.GERMANY);   // a device whose decimal separator is a comma
        try {
            assertTrue(bridge.getRobotStateForJS().matches(".*current_time,\\d+\\.\\d+\\^Dot:.*"));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void robotConnectionForThePage() throws Exception {
        // Before any robot connects, opening DASH's settings shows the robot management fragment.
        // After connecting, the same call opens the configure dialog for that robot instead.
        assertFalse(bridge.isRobotConnected("DASH"));
        bridge.openRobotSettings("DASH");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("RobotManagementToggleFragment"));

        RobotImpl robot = connectRobot();
        assertTrue(bridge.isRobotConnected("DASH"));
        assertFalse(bridge.isRobotConnected("DOT"));
        bridge.openRobotSettings("DASH");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("RobotManagementConfigureRobotDialogFragment")
                instanceof RobotManagementConfigureRobotDialogFragment);

        // Silent mode starts off, and the value set is read straight back.
        assertFalse(bridge.getSilentModeForAllDashRobots());
        bridge.setSilentModeForAllDashRobots(true);
        assertTrue(bridge.getSilentModeForAllDashRobots());

        // Disconnecting the only robot is reported to the page as noRobotsConnected().
        robot.disconnect();
        Robots.waitFor("noRobotsConnected", () -> "javascript:noRobotsConnected()".equals(page.getLastLoadedUrl()));
    }

    @Test
    public void feedbackPlaysOnTheRobot() throws Exception {
        connectRobot();
        // Feedback arrives as JSON with a Code and optional params. Code 4 with sound HAPPYLAUGH
        // is expected to play the file SYSTHAPPYLAUGH under key 300.
        bridge.sendRobotFeedback("{\"Code\":4,\"params\":{\"sound\":\"HAPPYLAUGH\"}}");
        Robots.waitFor("the sound", () -> device.commands.stream().anyMatch(c -> c.has("300")));
        JSONObject sound = device.commands.stream().filter(c -> c.has("300")).findFirst().get().getJSONObject("300");
        assertEquals("SYSTHAPPYLAUGH", sound.getString("file"));

        // Code 0 carries no params and is expected to send command 203 with degree -20.
        bridge.sendRobotFeedback("{\"Code\":0}");
        Robots.waitFor("the wrong-blocks animation", () -> robotGot("203", "degree", -20));
    }
}
