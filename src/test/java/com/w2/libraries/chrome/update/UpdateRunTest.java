package com.w2.libraries.chrome.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.w2.libraries.chrome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import standin.Robots;
import standin.robot.StandInRobot;

/**
 * "Update now" runs the whole update against the stand-in robot: a JVM of its own, since the app's
 * update manager keeps the earlier tests' state in statics.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateRunTest extends UpdateDialogs {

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
