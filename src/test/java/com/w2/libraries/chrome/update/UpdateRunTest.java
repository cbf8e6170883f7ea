/*
 * Presses "Update now" in the update dialog and checks where the run ends. A device starting at
 * firmware 0.9 with resources 1 must end with minor version 1, resources 2 and `HELLO_1.wav` on
 * the device. A device whose transfers are answered with 6 must end in the `Update failed` alert
 * with resources still at 1.
 */
package com.w2.libraries.chrome.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;

import com.w2.libraries.chrome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

import standin.Robots;
import standin.robot.StandInRobot;

/** "Update now" runs the whole update against the stand-in robot, to its end or to its failure alert. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRunTest extends UpdateDialogs {

    @Test
    public void updateNowBringsTheRobotUpToDate() {
        StandInRobot device = robot(0, 9, 1);
        View view = updateDialogFor(device);
        ProgressBar progress = view.findViewById(R.id.update_progress);
        // The progress bar may be reset by the time the status reads complete. Its highest value
        // is therefore sampled on every poll of the wait below.
        AtomicInteger highest = new AtomicInteger();
        view.findViewById(R.id.update_now).performClick();
        Robots.waitFor("the update", () -> {
            highest.set(Math.max(highest.get(), progress.getProgress()));
            return "Update complete".equals(text(view, R.id.update_status));
        });
        assertTrue("the progress bar moved", highest.get() > 0);
        // `robot()` set this same object as the base class's device, so its firmware and resources
        // show what the update changed.
        assertEquals(1, device.firmware[1]);
        assertEquals(2, device.resources);
        assertTrue(device.files.containsKey("HELLO_1.wav"));
    }

    @Test
    public void aFailingTransferEndsInTheFailureAlert() {
        StandInRobot device = robot(1, 1, 1);
        // Set before the dialog opens, so every transfer of the run is answered with 6.
        device.fileTransferAnswer = 6;
        View view = updateDialogFor(device);
        view.findViewById(R.id.update_now).performClick();
        Robots.waitFor("the failure alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Update failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The failed run must leave the device's resources unchanged at 1.
        assertEquals(1, device.resources);
    }
}
