/*
 * Robolectric tests that call the web page's bridge objects on the main activity directly and
 * check each effect through shadows: media player state, log lines, clipboard, started intents,
 * dialogs, alarms, notifications and the JavaScript sent back to the page. Each test gets a
 * freshly set-up activity and fetches, by name, the interfaces its web view registered; some tests
 * destroy and rebuild the activity to check what persists. Posted main-thread work is run with
 * idle before results are checked.
 */
package com.renvitix.blockly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.renvitix.blockly.utils.BlocklyFileManager;
import com.renvitix.blockly.utils.BlocklyUserPreferences;
import com.renvitix.blockly.utils.LocalNotificationAlarm;
import com.w2.libraries.chrome.voicerecorder.DialogFragmentRecordSound;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The page's bridge jobs that need no robot, called on the main screen the way the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeAppTest {

    private ActivityController<BlocklyWebViewActivity> screen;
    private WebView web;
    private ShadowWebView page;
    /**
     * The object the web view registers under JS_BLOCKLY, called directly as the page would call
     * it.
     */
    private BlocklyWebViewInterface bridge;

    @Before
    public void mainScreen() {
        // setup runs create, start and resume, so the web view and its interfaces exist before
        // each test.
        open(Robolectric.buildActivity(BlocklyWebViewActivity.class).setup());
    }

    private void open(ActivityController<BlocklyWebViewActivity> controller) {
        screen = controller;
        web = screen.get().findViewById(R.id.blockly_web_view);
        page = shadowOf(web);
        bridge = (BlocklyWebViewInterface) page.getJavascriptInterface(BlocklyWebViewActivity.JS_BLOCKLY);
    }

    @After
    public void closeScreen() {
        // Destroys whichever activity screen refers to last, including one that a test reopened.
        screen.pause().stop().destroy();
    }

    private static void idle(long millis) {
        // Runs main-looper tasks that fall due within the span, for bridge calls that post their
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void phoneAudioPlaysAndStops() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Each source reports a 100 ms duration and no preparation delay, so playback can start at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));

        bridge.playAudioFile("file:///android_asset/js/assets/sounds/beep.wav", 0.5f, false);
        // The most recently created player is taken as the one that playAudioFile made.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        bridge.stopPlayingAudio();
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
    }

    @Test
    public void analyticsCarryTheirParameters() {
        bridge.trackEventWithParameters("program_run", "{\"blocks\":\"12\"}");
        // Parameters appear as a map's toString, so {"blocks":"12"} logs as {blocks=12}.
        assertTrue(logged("Signal", "Event: program_run, {blocks=12}"));
        bridge.trackEventWithIdWithParameters("puzzle_solved", "{\"puzzle\":\"3\"}");
        assertTrue(logged("Telemetry", "blockly.puzzle_solved"));
        assertTrue(logged("Telemetry", "puzzle=3"));
        bridge.trackBatchEvents("{\"first\":{\"a\":1},\"second\":{\"b\":2}}");
        // A batch logs one event per top-level key, named by that key.
        assertTrue(logged("Signal", "Event: second, {b=2}"));

        bridge.trackEventWithParameters("still_tracked", "{not json");
        // Malformed parameters still track the event, with an empty map.
        assertTrue(logged("Signal", "Event: still_tracked, {}"));
        bridge.trackBatchEvents("[");
        // Unparseable batch JSON is logged as an error event rather than thrown.
        assertTrue(logged("Signal", "Event: batch_events_from_js_error"));
    }

    @Test
    public void appAndDeviceInfo() {
        assertEquals("3.1.0", bridge.getAppVersion());
        assertEquals("en", bridge.getOSLang());
        String id = bridge.getDeviceID();
        // The device id must stay the same across calls.
        assertEquals(id, bridge.getDeviceID());
        assertFalse(bridge.getDeviceName().trim().isEmpty());

        bridge.copyToClipboard("https://share.example/p/1");
        ClipboardManager clipboard = (ClipboardManager) screen.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://share.example/p/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        bridge.saveNameOnCertificate("Ada");
        // Recreating the activity checks that the certificate name and the device id outlive it.
        screen.pause().stop().destroy();
        open(Robolectric.buildActivity(BlocklyWebViewActivity.class).setup());
        assertEquals("Ada", bridge.getNameOnCertificate());
        assertEquals(id, bridge.getDeviceID());
    }

    @Test
    public void privacyOpensOrExplainsOffline() {
        bridge.showPrivacyPolicy();
        idle(100);
        Intent browser = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The policy URL carries the language folder, here English.
        assertTrue(browser.getDataString().contains("/privacy/en/"));

        ConnectivityManager connectivity = (ConnectivityManager) screen.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a dialog whose message contains the same URL is shown instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        bridge.showPrivacyPolicy();
        idle(100);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(browser.getDataString()));
    }

    @Test
    public void resetForgetsSettingsAndFiles() {
        BlocklyFileManager files = BlocklyFileManager.getInstance(null, null);
        // Saves a program so that the root folder has content before the reset.
        assertTrue(files.saveFileWithTypeAndContent("mine", BlocklyFileManager.BlocklyFileType.PROGRAM.getValue(), "<xml/>"));
        bridge.saveNameOnCertificate("Ada");
        // Taken before the reset, which is expected to remove this folder.
        String root = files.getManagerForType(BlocklyFileManager.BlocklyFileType.ROOT).getPath();

        bridge.resetApp();
        idle(100);
        assertEquals("", bridge.getNameOnCertificate());
        assertFalse(new File(root).exists());
    }

    @Test
    public void toggleButtonFrameGoesToThePage() throws Exception {
        // A second bridge object registered on the same web view.
        BlocklyToggleButtonJsInterface toggle =
                (BlocklyToggleButtonJsInterface) page.getJavascriptInterface(BlocklyWebViewActivity.JS_TOGGLE_BUTTON);
        toggle.getFrameWithCallback("frameReady");
        idle(300);
        String call = page.getLastEvaluatedJavascript();
        // The reply calls the named window function with a string argument that names the button
        // and screen widths.
        assertTrue(call, call.startsWith("javascript:window[\"frameReady\"](\""));
        assertTrue(call, call.contains("buttonWidth") && call.contains("screenWidth"));
    }

    @Test
    public void localNotificationComesBackToThePage() throws Exception {
        // One minute ahead; this exact trigger time picks the alarm out of any others that are
        // scheduled.
        long at = System.currentTimeMillis() + 60000;
        bridge.scheduleLocalNotificationAndBodyAndParamsAtTime("Come back", "A new puzzle", "{\"puzzle\":7}", String.valueOf(at));
        AlarmManager alarms = (AlarmManager) screen.get().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.getTriggerAtMs() == at).findFirst().get();

        // The intent the alarm would deliver, handed straight to the receiver to simulate the
        // alarm firing.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new LocalNotificationAlarm().onReceive(RuntimeEnvironment.getApplication(), fired);
        NotificationManager notifications = (NotificationManager) screen.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new puzzle", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.dash_icon, shown.getSmallIcon().getResId());
        // a second one shown before the tap keeps its own params
        Intent second = new Intent(fired).putExtra(LocalNotificationAlarm.EXTRA_PARAMS, "{\"puzzle\":8}");
        // It differs only in its params, so any mix-up would show puzzle 8 when the first
        // notification is tapped.
        new LocalNotificationAlarm().onReceive(RuntimeEnvironment.getApplication(), second);

        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        // JSONObject.quote turns the params into a quoted, escaped string literal for the
        // JavaScript call.
        String delivered = "javascript:processLocalNotification(" + JSONObject.quote("{\"puzzle\":7}") + ")";
        // A tap while the activity is running arrives as a new intent and loads the call at once.
        screen.newIntent(tapped);
        assertEquals(delivered, page.getLastLoadedUrl());

        // Tapped while the app was closed: the params wait until the page has loaded.
        closeScreen();
        open(Robolectric.buildActivity(BlocklyWebViewActivity.class, tapped).setup());
        // Before the page finishes loading, the call must not have been made.
        assertNotEquals(delivered, page.getLastLoadedUrl());
        // Signals that the page has loaded, which releases the held params.
        page.getWebViewClient().onPageFinished(web, BlocklyWebViewActivity.PAGE_URL);
        assertEquals(delivered, page.getLastLoadedUrl());
    }

    @Test
    public void voiceRecordingOpensTheRecorder() {
        bridge.startVoiceRecording();
        idle(100);
        // The recorder is found by its dialog tag once the posted work has run.
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag(DialogFragmentRecordSound.DIALOG_TAG)
                instanceof DialogFragmentRecordSound);
    }
}
