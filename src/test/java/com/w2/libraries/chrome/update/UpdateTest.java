/*
 * Checks the update dialog that the base class UpdateDialogs opens for a robot: which texts and
 * buttons it shows, that dismissing it stops an update already under way, and that it is left out
 * when a screen is rebuilt from saved state. updateDialogFor, robot, text and dialog come from the
 * base class, and so do the screen and main fields that the last test replaces.
 */
package com.w2.libraries.chrome.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.w2.libraries.chrome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Robots;
import standin.robot.StandInRobot;

/** A robot behind the bundled firmware or resources is updated from the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends UpdateDialogs {

    @Test
    public void aRequiredUpdateCannotWait() {
        View view = updateDialogFor(robot(0, 9, 2));
        assertEquals("Update needed", text(view, R.id.update_status));
        assertEquals("Your robot needs an update.", text(view, R.id.update_message_one));
        // robot(0, 9, 2) gets the required update, and its later button is gone.
        assertEquals(View.GONE, view.findViewById(R.id.update_later).getVisibility());
    }

    @Test
    public void anOptionalUpdateCanWait() {
        View view = updateDialogFor(robot(1, 0, 2));
        // robot(1, 0, 2) gets the optional update, with the later button shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.update_later).getVisibility());
    }

    @Test
    public void leavingTheDialogCancelsTheUpdate() {
        StandInRobot device = robot(0, 9, 2);
        View view = updateDialogFor(device);
        view.findViewById(R.id.update_now).performClick();
        // Tapping update now puts the robot into firmware mode before the dialog is dismissed.
        Robots.waitFor("the firmware mode", device::isDfu);
        dialog().dismiss();
        Robots.waitFor("the robot let go", () -> !device.isConnected());
        // Ten seconds of main-looper time pass, so any delayed work runs before firmware[1] is
        // checked for 9.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(9, device.firmware[1]);
    }

    @Test
    public void aScreenRebuiltFromItsSavedStateLeavesTheDialogOut() {
        updateDialogFor(robot(0, 9, 2));
        // Android before 9 saves a screen's state before it stops, so the dialog is in it
        Bundle saved = new Bundle();
        // The bundle is filled while the dialog is still showing, and then the screen is torn
        // down.
        screen.pause().saveInstanceState(saved).stop().destroy();
        // screen and main are reassigned so that dialog() looks at the rebuilt screen.
        screen = Robolectric.buildActivity(BlocklyWebViewActivity.class).setup(saved);
        main = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());
    }
}
