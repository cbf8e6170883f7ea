/*
 * Drives the voice recorder dialog that the page's JavaScript bridge opens. Robolectric's audio
 * record is fed by a microphone source that produces a fixed 440 Hz tone and then nothing.
 * mainScreen wipes files, settings and the robot manager, installs the microphone and a media
 * length for the count-down sound, creates a robot named Singer and builds the screen; closeScreen
 * tears the screen down. The helpers startRecorder, recordInSlot2 and waitForView take a test from
 * opening the recorder to the review view. The tests then check the transfer into the robot's
 * files, a refused permission, a failed transfer and the robot chooser.
 */
package com.w2.libraries.chrome.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvitix.blockly.BlocklyWebViewInterface;
import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.DialogFragmentChooseRobot;
import com.w2.libraries.chrome.views.LabeledImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.FirstStart;
import standin.Robots;
import standin.robot.StandInRobot;

/** Recording a sound on the phone and sending it to a robot's slot, from the page's voice recorder. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

    /** Half a second of a 440 Hz tone at 44100 Hz, 16-bit mono, then silence as the microphone hears it. */
    private static final int RECORDED_BYTES = 44100;
    /**
     * Each read sleeps 10 ms, so a recording takes real time, and hands out at most the bytes
     * still left of RECORDED_BYTES; once those are used up, every read returns 0.
     */
    private final ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
        // Counts the bytes handed out over all reads; each test gets a new instance, so the count
        // starts at 0.
        private int given;

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted read returns no bytes.
                return 0;
            }
            // & ~1 rounds down to an even count so no sample is split: asking for 4097 bytes with
            // 44100 left gives 4096, and asking with 10 left gives 10.
            int n = Math.min(sizeInBytes, RECORDED_BYTES - given) & ~1;
            for (int i = 0; i < n; i += 2) {
                // (given + i) / 2 is the sample index, so the phase carries on across reads; the
                // factor 8000 keeps the tone well inside the 16-bit range.
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (given + i) / 2 / 44100.0));
                // The low byte goes first and the high byte second, which is little-endian 16-bit
                // PCM.
                audioData[offsetInBytes + i] = (byte) sample;
                audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
            }
            given += n;
            return n;
        }
    };

    private ActivityController<BlocklyWebViewActivity> screen;
    private BlocklyWebViewActivity main;
    private StandInRobot device;

    @Before
    public void mainScreen() {
        FirstStart.forgetFilesAndSettings();
        Robots.forgetRobotManager();
        // the count-down sound plays through Robolectric's media player, which needs to know its length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The source is installed before the screen is built, so the recorder's audio record reads
        // from it.
        ShadowAudioRecord.setSource(microphone);
        device = Robots.dash("Singer");
        screen = Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        main = screen.get();
        FirstStart.afterSplash(main);
    }

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
    }

    private View recorder() {
        // Idles the main looper first so pending fragment transactions are committed and the
        // lookup by tag finds the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(DialogFragmentRecordSound.DIALOG_TAG).getView();
    }

    private View startRecorder() {
        ((BlocklyWebViewInterface) shadowOf((WebView) main.findViewById(com.renvitix.blockly.R.id.blockly_web_view))
                .getJavascriptInterface(BlocklyWebViewActivity.JS_BLOCKLY)).startVoiceRecording();
        return recorder();
    }

    /** Chooses slot 2 and taps record; the count-down and the recording follow on their own. */
    private View recordInSlot2() {
        View dialog = startRecorder();
        ((ViewGroup) dialog.findViewById(R.id.contentview)).findViewWithTag("2").performClick();
        dialog.findViewById(R.id.active_place_bottom).findViewById(R.id.button_rerecord).performClick();
        return dialog;
    }

    /** The count-down runs, the recording stops at its longest, and the review screen shows. */
    private void waitForView(View dialog, int id) {
        // The wait ends only when the requested view is attached and shown and the bottom area's
        // first child is a DoneRecordingLinearLayout.
        Robots.waitFor("the view " + id, () -> dialog.findViewById(id) != null && dialog.findViewById(id).isShown()
                && ((ViewGroup) dialog.findViewById(R.id.active_place_bottom)).getChildAt(0) instanceof DoneRecordingLinearLayout);
    }

    @Test
    public void aRecordingReachesTheRobotsSlot() throws Exception {
        Robots.connect(device);
        // The permission is granted before recording, so no explanation dialog interrupts the
        // flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View dialog = recordInSlot2();
        waitForView(dialog, R.id.button_done);
        dialog.findViewById(R.id.button_done).performClick();

        Robots.waitFor("the sound on the robot", () -> device.files.containsKey("SYSTVOICE2WA"));
        // Worked through: 44100 bytes are 22050 samples; 22050 × 13500 / 44100 = 6750 samples, and
        // at 2 bytes each that is 13500 bytes. Multiplying before dividing keeps the integer
        // result exact.
        assertEquals("resampled from 44100 Hz to 13500 Hz", (long) RECORDED_BYTES / 2 * 13500 / 44100 * 2,
                device.files.get("SYSTVOICE2WA").length);
        // Waits for a command whose "300" entry has file SYSTVOICE2.
        Robots.waitFor("the robot told to play it", () -> device.commands.stream()
                .anyMatch(c -> c.has("300") && "SYSTVOICE2".equals(c.optJSONObject("300").optString("file"))));
        // and the recorder, its recording over, no longer reports that it records
        Field recorder = DialogFragmentRecordSound.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        assertFalse(((AudioRecorder) recorder.get(main.getSupportFragmentManager()
                .findFragmentByTag(DialogFragmentRecordSound.DIALOG_TAG))).isRecording());
    }

    @Test
    public void aRefusedMicrophoneRecordsNothing() throws Exception {
        Robots.connect(device);
        View dialog = recordInSlot2();
        // Without the permission, tapping record first shows an explanation dialog.
        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission required", shadowOf(explanation).getTitle().toString());
        // The positive button leads on to the system permission request.
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // The denial is delivered by hand, using the request's own code and permission list.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Five seconds of main-looper time pass, and still neither the count-down view counter_3
        // nor the stop button appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(dialog.findViewById(R.id.counter_3));
        assertNull(dialog.findViewById(R.id.button_stop_recording));
    }

    @Test
    public void aFailedTransferGoesBackToTheRecording() throws Exception {
        Robots.connect(device);
        // The robot's normal answer is kept so it can be restored for the retry.
        int success = device.fileTransferAnswer;
        // A different file-transfer answer makes this transfer fail.
        device.fileTransferAnswer = 6;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View dialog = recordInSlot2();
        waitForView(dialog, R.id.button_done);
        dialog.findViewById(R.id.button_done).performClick();
        Robots.waitFor("the progress", () -> dialog.findViewById(R.id.progressbar_transferring) != null);
        // The progress bar goes away and the review view with its done button comes back.
        Robots.waitFor("the review again", () -> dialog.findViewById(R.id.progressbar_transferring) == null
                && dialog.findViewById(R.id.button_done) != null);
        // Nothing was stored on the robot.
        assertTrue(device.files.isEmpty());

        // the recording is kept for another try
        device.fileTransferAnswer = success;
        dialog.findViewById(R.id.button_done).performClick();
        Robots.waitFor("the sound on the robot", () -> device.files.containsKey("SYSTVOICE2WA"));
    }

    @Test
    public void withTwoRobotsTheChooserPicksTheOne() throws Exception {
        Robots.connect(device);
        StandInRobot other = Robots.dash("Other");
        Robots.connect(other);
        // With two robots connected, opening the recorder also brings up the chooser.
        View dialog = startRecorder();
        DialogFragmentChooseRobot chooser = (DialogFragmentChooseRobot)
                main.getSupportFragmentManager().findFragmentByTag(DialogFragmentChooseRobot.DIALOG_TAG);
        assertNotNull(chooser);
        android.widget.ListView list = chooser.getView().findViewById(R.id.robots_list_view);
        // The position starts at 0, and the loop keeps the last item named Other.
        int position = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.w2.api.engine.robots.Robot) list.getAdapter().getItem(i)).getName().equals("Other")) {
                position = i;
            }
        }
        // performItemClick needs a row view, so one is made from the adapter; the position is also
        // passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The recorder now names the chosen robot, and slot 2 is drawn as a LabeledImageView.
        assertEquals("Other", ((TextView) dialog.findViewById(R.id.about_robot_name_label)).getText().toString());
        assertTrue(((ViewGroup) dialog.findViewById(R.id.contentview)).findViewWithTag("2") instanceof LabeledImageView);
    }
}
